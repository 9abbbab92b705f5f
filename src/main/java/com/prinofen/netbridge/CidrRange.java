package com.prinofen.netbridge;

import org.apache.commons.net.util.SubnetUtils;

class CidrRange extends SubnetUtils {

    CidrRange(String cidrNotation) {
        super(cidrNotation);
    }
}

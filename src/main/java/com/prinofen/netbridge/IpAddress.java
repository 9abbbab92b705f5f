/*
 * Represents an IPv4 address packed big-endian into one int, keeps its dotted text cached, and can
 * hold the last address of a CIDR range set by withPrefix. An address is built from dotted text or
 * from an int, read back per octet or as text, and stepped forward with nextAddress. Sorting
 * compares the four bytes as unsigned values, while equals and hashCode use the packed int.
 */
package com.prinofen.netbridge;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.net.util.SubnetUtils;

public class IpAddress implements Comparable {
    private final int address;
    private final String text;
    private IpAddress rangeEnd;
    
    public static void sort(ArrayList<IpAddress> arr) {
        Collections.sort(arr, new AddressComparator());
    }
    
    public IpAddress(int addr) {
        address = addr;
        // address is assigned first because toString reads it through getOctet.
        text = toString(); // cache
    }
    
    public IpAddress(String str) {
        text = str;  // cache
        String[] arr = str.split("\\.");
        if (arr.length != 4) {
            throw new IllegalArgumentException();
        }
        
        int temp;
        temp  = Integer.parseInt(arr[0], 10) << 24 & 0xFF000000;
        temp |= Integer.parseInt(arr[1], 10) << 16 & 0x00FF0000;
        temp |= Integer.parseInt(arr[2], 10) <<  8 & 0x0000FF00;
        temp |= Integer.parseInt(arr[3], 10)       & 0x000000FF;
        
        address = temp;
    }
    
    public int getOctet(int octetIndex) {
        if (octetIndex < 0 || octetIndex >= 4) {
            throw new IndexOutOfBoundsException();
        }
        return (address >> octetIndex * 8) & 0xFF;
    }
    
    public IpAddress getRangeEnd() {
        return rangeEnd;
    }
    
    /**
     * Stores the range's last address in rangeEnd and returns this, not that address. Prefix 32
     * stores a copy of this address.
     */
    public IpAddress withPrefix(int prefix) {
        IpAddress addr;
        if (prefix == 32) {
            addr = new IpAddress(text);
        } else { 
            SubnetUtils cidr = new SubnetUtils(text + "/" + prefix);
            addr = new IpAddress(cidr.getInfo().getBroadcastAddress());
        }
        
        rangeEnd = addr;
        return this;
    }
    
    // Comparator
    @Override
    public int compareTo(Object p1) {
        byte[] b1 = new byte[1];
        byte[] b2 = new byte[1];
        try {
            b1 = InetAddress.getByName( toString() ).getAddress();
            b2 = InetAddress.getByName( p1.toString() ).getAddress();
        } catch (Exception nope) {
            // ignore.
        }

        if (b1.length < b2.length)
            return -1;
        else if (b1.length > b2.length)
            return 1;
        else {
            for (int i = 0; i < b1.length; i++) {
                int b1i = b1[i] & 0xff;
                int b2i = b2[i] & 0xff;

                if (b1i == b2i)
                    continue;
                else if (b1i < b2i)
                    return -1;
                else
                    return 1;
            }
        }

        // they are equal.
        return 0;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IpAddress))
            return false;
        // Equality and hashCode use only the packed int, so text and rangeEnd do not affect them.
        return address == ((IpAddress)o).address;
    }
    
    public int toInt() {
        return address;
    }
    
    public IpAddress nextAddress() {
        return new IpAddress(address + 1);
    }
    
    @Override
    public int hashCode() {
        return address;
    }
    
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (int i = 3; i >= 0; i--) {
            out.append(getOctet(i));
            if (i != 0) {
                out.append(".");
            }
        }
        return out.toString();
    }
    
    private static class AddressComparator implements Comparator<IpAddress> {
        @Override
        public int compare(IpAddress p1, IpAddress p2) {
            return p1.compareTo(p2);
        }
    }
}

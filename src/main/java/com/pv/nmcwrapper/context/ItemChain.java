package com.pv.nmcwrapper.context;

import java.util.LinkedList;

/**
 * The ItemChain class is used to create a "chain" of items.
 */
public class ItemChain
{
    private LinkedList<ChainEntry> entries = new LinkedList<ChainEntry>();
    
    /**
     * String representation of the item chain.
     */
    @Override
    public String toString()
    {
        String result = new String();
        
        for(ChainEntry entry : entries)
        {
            // Entries are joined by single spaces with no leading or trailing space.
            if(result.length() > 0) { result += " "; }
            result += entry.toString();
        }
        
        return result;
    }
    
    /**
     * Nested class to represent a chain entry.
     */
    private static class ChainEntry
    {
        private String name;
        private Object value;
        
        /**
         * Convert this to a string in the form "<name> <value>", where a nested item chain is put in parentheses.
         */
        @Override
        public String toString()
        {
            String result = new String();
            if(name != null) { result += name + " "; }
            // A nested chain is wrapped in parentheses. For example, name "a" with a chain "b 1"
            // gives "a (b 1)". A null name adds no prefix.
            result += (value instanceof ItemChain ? "(" : "") + value.toString() + (value instanceof ItemChain ? ")" : "");
            return result;
        }
    }
}

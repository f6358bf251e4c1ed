/*
 * Holds two strings, both empty by default, and joins its own pair with a space.
 */
package com.velrilia.andsignal;

class StringPair {
	String left, right;
	
    public StringPair() {
    	left = "";
    	right = "";
    }
    
    public String join(StringPair other) {
    	return this.left + " " + this.right;
    }
}

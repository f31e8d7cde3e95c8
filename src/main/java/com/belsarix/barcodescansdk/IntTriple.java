/*
 * Holds three public mutable int fields, each starting at 0.
 */
package com.belsarix.barcodescansdk;

class IntTriple {
    public int valueOne=0;
    public int valueTwo=0;
    public int valueThree=0;
    public IntTriple(){

    }

}

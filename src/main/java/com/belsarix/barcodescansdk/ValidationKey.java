/*
 * Holds three expected int values. matchesAB compares the first two, while matchesC compares the
 * third and rechecks that keyA XOR keyB still equals the value cached at construction.
 */
package com.belsarix.barcodescansdk;

class ValidationKey {
    protected int keyA=0;
    protected int keyB=0;
    protected int keyC=0;
    protected int xorKey=0;
    ValidationKey(int a, int b, int c){
        keyA=a;
        keyB=b;
        keyC=c;
        xorKey=keyA^keyB;
    }

    /**
     * Also fails if keyA or keyB were changed after construction in a way that alters their XOR.
     */
    boolean matchesC(int c){
        if(keyC!=c){
            return false;
        }
        int test=keyA^keyB;
        if(test!=xorKey){
            return false;
        }
        return true;
    }

    boolean matchesAB(int a, int b) {
        if(keyA!=a){
            return false;
        }
        if(keyB!=b){
            return false;
        }
        return true;
    }
}

/*
 * Derives three 32-bit hashes from a package name and an app name with a table-driven CRC, then
 * compares them against a fixed array of ValidationKey entries. computeHashes must run before
 * matchesKey or matchesKeyAndHash, because those read the hash fields it sets; until it runs, all
 * three hashes are 0. The constructor fills the keys and the lookup table, so computeCrc can be
 * used at once.
 */
package com.belsarix.barcodescansdk;

public class CrcValidator {
    private int[] crcTable=new int[256];
    private int hashA=0;
    private int hashB=0;
    private int hashC=0;
    private ValidationKey[] keys=new ValidationKey[2];


    protected CrcValidator() {

        keys[0]=new ValidationKey(0x11111111,0x22222222,0x33333333);
        keys[1]=new ValidationKey(0x44444444,0x55555555,0x66666666);
        buildTable();
    }

    /**
     * Each character shifts the CRC left one byte and XORs in the table entry chosen by the char's
     * low byte XOR the CRC's top byte. Only the low 8 bits of each char count. Null data and an
     * empty string both return the initial value unchanged.
     */
    private int computeCrc(int initialValue,String data) {
        int crc=initialValue;
        if(data==null){
            return crc;
        }
        int len=data.length();
        for (int i=0;i<len;i++) {
            char ch=data.charAt(i);
            int a=(ch&0xff);
            int b=(crc>>24)&0xff;
            int c=a^b;
            c=c&0xff;
            crc=(int) (crcTable[(c&0xff)])^(crc<<8);
        }
        return crc;
    }


    /**
     * Builds the table MSB-first: each index is placed in the top byte and shifted eight times,
     * with the polynomial XORed in whenever the top bit falls out. Only the low 16 bits of each
     * entry are kept.
     */
    private void buildTable() {
        int poly = 0xaf;
        for (int i = 0; i < 256; ++i) {
            int code = (i << 24);
            for (int j = 0; j < 8; ++j) {
                boolean isMSBSet = (code & 0x80000000) != 0;
                if (isMSBSet) {
                    code = (int) ((code << 1) ^ poly);
                } else {
                    code = (int) (code << 1);
                }
            }
            crcTable[i] = (int) (code & 0xffff);
        }
    }

    /**
     * A null package name becomes "1", and a null app name becomes "a" in the combined string.
     * hashB, however, is computed from the raw app name, so a null app name leaves hashB at its
     * seed of 31.
     */
    void computeHashes(String packageName,String appName) {
        if(packageName==null){
            packageName="1";
        }
        String str=packageName+(appName==null?"a":appName);
        hashA=computeCrc(71,packageName); //int hashes
        hashB=computeCrc(31,appName);
        hashC=computeCrc(15,str);
    }

    /**
     * Returns true as soon as any key matches both hashA and hashB; hashC plays no part here.
     */
    boolean matchesKey() {
        int len=keys.length;
        if(len<=0){
            return false;
        }
        int i=0;
        for(i=0;i<len;i++){
            ValidationKey key=keys[i];
            if(key.matchesAB(hashA,hashB)){
                return true;
            }
        }
        return false;
    }

    /**
     * Like matchesKey, but the same key must also accept hashC.
     */
    boolean matchesKeyAndHash() {
        int len=keys.length;
        if(len<=0){
            return false;
        }
        int i=0;
        for(i=0;i<len;i++){
            ValidationKey key=keys[i];
            if(key.matchesAB(hashA,hashB) && key.matchesC(hashC)){
                return true;
            }
        }
        return false;
    }

    protected int getHashA() {
        return hashA;
    }

    protected int getHashB() {
        return hashB;
    }
}

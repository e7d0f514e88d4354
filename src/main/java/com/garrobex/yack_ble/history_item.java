/*
 * Plain record pairing an index with text, hex and comment strings; the no-argument constructor
 * leaves the strings empty and the index zero.
 */
package com.garrobex.yack_ble;

public class history_item {
    public String str = "";
    public String hex = "";
    public String comment="";
    int i;
    public history_item(){

    }
    public history_item(int i,String str,String hex, String comment){
        this.i=i;
        this.str=str;
        this.hex=hex;
        this.comment=comment;

    }
}

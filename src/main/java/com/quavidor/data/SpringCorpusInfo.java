/*
 * Holds one Corpus table row plus a mIsChecked flag that has no column; every field starts as
 * zero, null or false.
 */
package com.quavidor.data;

public class SpringCorpusInfo {
    public long id;
    public String corpus_name;
    public long created_date;
    public String author;
    
    public boolean mIsChecked;

    public SpringCorpusInfo() {
        this.id = 0;
        this.corpus_name = null;
        this.created_date = 0;
        this.author = null;
        mIsChecked = false;
    }
}

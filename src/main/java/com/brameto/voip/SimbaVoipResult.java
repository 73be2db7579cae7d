/*
 * Result of a native start: a status code, where only 200 counts as ok, plus a message.
 */
package com.brameto.voip;

public final class SimbaVoipResult {
    public final int code; // 200 means success
    public final String msg;
    public SimbaVoipResult(int c, String m) {
        code = c;
        // A null message becomes empty, so msg is never null.
        msg = m==null? "" : m;
    }
    public boolean isOk(){ return code==200; }
    @Override public String toString() {
        return "SimbaVoipResult{code="+code+", msg='"+msg+"'}";
    }
}

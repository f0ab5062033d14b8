// Stand-in for the project: replaces Result of the ZBar barcode scanner library (its native code cannot run on the host).
package me.dm7.barcodescanner.zbar;

public class Result {

    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}

/*
 * Plain bean with an int picture value and a title string, each with a getter and a setter.
 */
package com.my.xze.network.requests.bean;

public class SendBottomBean {
    private int sendBottomPic;
    private String sendBottomTitle;

    public int getSendBottomPic() {
        return sendBottomPic;
    }

    public void setSendBottomPic(int sendBottomPic) {
        this.sendBottomPic = sendBottomPic;
    }

    public String getSendBottomTitle() {
        return sendBottomTitle;
    }

    public void setSendBottomTitle(String sendBottomTitle) {
        this.sendBottomTitle = sendBottomTitle;
    }
}

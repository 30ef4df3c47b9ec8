/*
 * Parcelable tool description sent as an intent extra. The parcel constructor must read the list
 * and the three strings in the same order that writeToParcel writes them. The question list
 * travels as TextBean parcels through TextBean.CREATOR. A null list is written as a marker and
 * read back as null.
 */
package com.my.xze.network.requests.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A chat tool: its preset questions, its description, and an opening exchange.
 */
public class ToolsBean implements Parcelable {
    private List<TextBean> questionList;
    private String desc;
    public String firstContent;
    public String secondContent;

    protected ToolsBean(Parcel in) {
        // Pairs with writeTypedList and rebuilds each element with TextBean.CREATOR.
        questionList = in.createTypedArrayList(TextBean.CREATOR);
        desc = in.readString();
        firstContent = in.readString();
        secondContent = in.readString();
    }

    public List<TextBean> getQuestionList() {
        return questionList;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here, list then desc, firstContent and secondContent, is the order the
        // constructor reads.
        dest.writeTypedList(questionList);
        dest.writeString(desc);
        dest.writeString(firstContent);
        dest.writeString(secondContent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ToolsBean> CREATOR = new Creator<ToolsBean>() {
        @Override
        public ToolsBean createFromParcel(Parcel in) {
            return new ToolsBean(in);
        }

        @Override
        public ToolsBean[] newArray(int size) {
            return new ToolsBean[size];
        }
    };
}

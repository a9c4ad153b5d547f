/*
 * Stand-in for the Yixin share SDK's message: what the Yixin client hands to the app's entry activity.
 */
package cn.sharesdk.yixin.utils;

import java.io.Serializable;

public class YXMessage implements Serializable {
    public String title;
    public String description;

    public YXMessage(String title, String description) {
        this.title = title;
        this.description = description;
    }
}

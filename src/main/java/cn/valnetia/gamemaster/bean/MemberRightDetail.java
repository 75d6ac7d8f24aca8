/*
 * Mutable bean for one membership privilege row, filled through setters after the no-argument
 * constructor; img stays 0 and label and description stay null until set.
 */
package cn.valnetia.gamemaster.bean;

/**
 * 会员特权：图标、名称和说明
 */
public class MemberRightDetail {
    private int img;
    private String label;
    private String description;

    public MemberRightDetail() {
    }

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

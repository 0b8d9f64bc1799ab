package kd.taxc.tctrc.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * Builds label and panel metadata for controls added at run time. The key of each control is also
 * its id, so it can later be found and deleted by that key. Empty style values mean "unset".
 */
public class LabelUtils {

    private LabelUtils() {
    }

    /**
     * A label with the text, font size, fore and back colours and font weight (e.g. "600").
     */
    public static LabelAp createLabelAp(String key, String text, int fontSize, String foreColor, String backColor, String fontWeight) {
        LabelAp labelAp = createLabel(key, text, foreColor);
        labelAp.setFontSize(fontSize);
        if (isSet(backColor)) {
            labelAp.setBackColor(backColor);
        }
        if (isSet(fontWeight)) {
            labelAp.setFontWeight(fontWeight);
        }
        return labelAp;
    }

    /**
     * A plain label with the text and, when given, the fore colour.
     */
    public static LabelAp createLabel(String key, String text, String foreColor) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(key);
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(text));
        if (isSet(foreColor)) {
            labelAp.setForeColor(foreColor);
        }
        return labelAp;
    }

    /**
     * A plain label that takes the whole width of its panel.
     */
    public static LabelAp createLabel1(String key, String text, String foreColor) {
        LabelAp labelAp = createLabel(key, text, foreColor);
        labelAp.setWidth(new LocaleString("100%"));
        return labelAp;
    }

    public static void setMargin(Style style, String top, String bottom, String left, String right) {
        Margin margin = new Margin();
        if (isSet(top)) {
            margin.setTop(top);
        }
        if (isSet(bottom)) {
            margin.setBottom(bottom);
        }
        if (isSet(left)) {
            margin.setLeft(left);
        }
        if (isSet(right)) {
            margin.setRight(right);
        }
        style.setMargin(margin);
    }

    public static void setPadding(Style style, String top, String bottom, String left, String right) {
        Padding padding = new Padding();
        if (isSet(top)) {
            padding.setTop(top);
        }
        if (isSet(bottom)) {
            padding.setBottom(bottom);
        }
        if (isSet(left)) {
            padding.setLeft(left);
        }
        if (isSet(right)) {
            padding.setRight(right);
        }
        style.setPadding(padding);
    }

    /**
     * The same border (e.g. "1px solid #ebebf2") on all four sides.
     */
    public static void setBorder(Style style, String border) {
        Border value = new Border();
        value.setTop(border);
        value.setBottom(border);
        value.setLeft(border);
        value.setRight(border);
        style.setBorder(value);
    }

    /**
     * A panel holding the name-title label followed by a label with the text.
     */
    public static FlexPanelAp createFlex(String key, String text, LabelAp nameTitleLabel) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        if (nameTitleLabel != null) {
            flexPanelAp.getItems().add(nameTitleLabel);
        }
        LabelAp textLabel = createLabel(key + "text", text, "#212121");
        textLabel.setFontSize(14);
        flexPanelAp.getItems().add(textLabel);
        return flexPanelAp;
    }

    /**
     * A panel for one sample item: its title label above its text label.
     */
    public static FlexPanelAp createSampleItemDetailFlex(String key, String title, String text) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setDirection("column");
        LabelAp titleLabel = createLabel(key + "title", title, "#212121");
        titleLabel.setFontSize(14);
        Style titleStyle = new Style();
        setPadding(titleStyle, "", "", "20px", "20px");
        titleLabel.setStyle(titleStyle);
        flexPanelAp.getItems().add(titleLabel);
        LabelAp textLabel = createLabel(key + "text", text, "#666666");
        textLabel.setFontSize(12);
        Style textStyle = new Style();
        setPadding(textStyle, "", "", "20px", "20px");
        textLabel.setStyle(textStyle);
        flexPanelAp.getItems().add(textLabel);
        return flexPanelAp;
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }
}

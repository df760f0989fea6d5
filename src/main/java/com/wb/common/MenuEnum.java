/*
 * Lists menu keys, each carrying a string name that can differ from the constant, such as WORKFLOW
 * mapping to workflow3.0.
 */
package com.wb.common;

public enum MenuEnum {

    COMMON_DATASOURCE("common-datasource"),
    ADMIN("admin"),
    DEV("dev"),
    CODING_EXAMPLES("coding-examples"),
    COMMON_MODULES("common-modules"),
    REPORT_FACTORY("report_factory"),
    DIM("dim"),
    MY("my"),
    SYS("sys"),
    EXAMPLES("examples"),
    WORKFLOW("workflow3.0");

    private String name;

    MenuEnum(String name) {
        this.name = name;
    }

    MenuEnum() {
    }

    public String getName() {
        return name;
    }

    /**
     * Each constant is a single shared instance, so this changes the name for every user of that
     * constant.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取key集合
     * @return
     */
    public static MenuEnum[] listMenuEnum() {
        return MenuEnum.values();
    }

    /**
     * 测试
     * @param args
     */
    public static void main(String[] args) {
        for (MenuEnum menuEnum : listMenuEnum()) {
            // Prints the constant identifiers from name(), not the strings from getName().
            System.out.println(menuEnum.name());
        }

    }
}

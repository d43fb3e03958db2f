package com.norsalix.game.colorfy.painting.tool;

/**
 * Builds tools by reflection. A tool class therefore needs a public no-arg constructor.
 */
public final class ToolFactory {

    /**
     * 创建{@link T}的实例
     *
     * @param cls 需要被创建的对象类型的class
     * @param <T> 需要被创建的类型{@link Class}
     *
     * @return 被创建的类的对象实例, 如果创建失败或 cls 为null, 则返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T extends PaintTool> T createTool(Class<T> cls) {
        T t = null;
        try {
            // A null cls throws NullPointerException here, which the catch turns into a null
            // result.
            t = (T) Class.forName(cls.getName()).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return t;
    }
}

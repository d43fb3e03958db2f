package net.vallara.b_2;

/**
 * A switch of the library the app turns off in its debug builds; on by default.
 */
public final class a_2 {

    private static final a_2 INSTANCE = new a_2();

    public boolean a = true;

    private a_2() {
    }

    public static a_2 a() {
        return INSTANCE;
    }
}

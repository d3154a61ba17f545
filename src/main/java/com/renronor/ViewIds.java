/*
 * Holds three fixed integer constants that other code can refer to by name.
 */
package com.renronor;

public final class ViewIds {

    public static final int idOne = 2131296418;
    public static final int idTwo = 2131296447;
    public static final int idThree = 2131296516;
}

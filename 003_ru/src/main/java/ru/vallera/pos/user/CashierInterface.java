/*
 * Describes a cashier by name, tab number and INN, and derives display text and fallback values
 * from them.
 */
package ru.vallera.pos.user;

import org.apache.commons.lang3.StringUtils;

public interface CashierInterface
{
    public static final String DEFAULT_NAME = "Администратор";
    /**
     * Fully qualified because this package has its own UserEntity class.
     */
    public static final ru.vallera.pos.check.UserEntity DEFAULT_USER = new ru.vallera.pos.check.UserEntity().setName(DEFAULT_NAME);

    String getName();

    String getTabNum();

    String getInn();

    default String makeToString()
    {
        StringBuilder builder = new StringBuilder();
        // A null tab number is appended as the text null.
        builder.append(getTabNum());
        if(getName() != null)
        {
            builder.append(' ');
            builder.append(getName());
        }
        return builder.toString();
    }

    default String getNullSafeTabNumber()
    {
        return String.valueOf(getNullSafeTabNumberLong());
    }

    default long getNullSafeTabNumberLong()
    {
        String num = getTabNum();
        // Only digit strings pass, and only values in 1..99 are kept, so "07" gives 7 while null,
        // "-3", "0" or "150" give 1.
        if(StringUtils.isNumeric(num))
        {
            long number = Long.parseLong(num);
            if(number > 0 && number <= 99)
            {
                return number;
            }
        }
        return 1;
    }

    default String getNullSafeName()
    {
        return StringUtils.defaultIfBlank(getName(), DEFAULT_NAME);
    }
}

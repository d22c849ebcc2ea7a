/*
 * Static helpers that format dates as day.month.year strings and times as 24-hour hours:minutes
 * strings, returning null for null input. Date values use the two shared SimpleDateFormat fields,
 * and LocalDateTime uses a Pattern formatter.
 */
package ru.vallera.pos.fiscalprinter;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;

import ru.cynelin.utils.formatters.Pattern;

/**
 * Класс, содержащий утилиты для работы с датами
 */
public class DateHelper {

    private static final SimpleDateFormat DATE_PATTERN = new SimpleDateFormat("dd.MM.yyyy");
    // "HH" вместо "hh", чтобы выводилось 24-часовое время
    private static final SimpleDateFormat TIME_PATTERN = new SimpleDateFormat("HH:mm");

    /**
     * The private constructor prevents instances, since only the static methods are used.
     */
    private DateHelper()
    {
    }

    public static String getDate( Date date )
    {
        // A null date returns null instead of throwing.
        return date != null ? DATE_PATTERN.format( date ) : null;
    }

    public static String getTime( Date date )
    {
        return date != null ? TIME_PATTERN.format( date ) : null;
    }

    /**
     * Вернет в формате dd.MM.yyyy
     */
    public static String getDate( LocalDateTime dateTime )
    {
        // This overload accepts LocalDateTime.
        return dateTime != null ? Pattern.DDMMYYYY_dots.formatter().format( dateTime ) : null;
    }

}

package com.dordaren.msmconectado.api2;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Clase para devolver abreviaciones de los meses.
 */
public class MonthFormatter {

    /**
     * Devuelve la abreviatura del mes.
     */
    public static String getMonthAbbreviation(Integer month) {

        // month is 0-based like Calendar.MONTH. The name follows the device locale, so the letters
        // change with its language.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");

        cal.set(cal.get(Calendar.YEAR), month, 1);
        String month_name = month_date.format(cal.getTime());
        String monthName_short = month_name.substring(0, 3).toUpperCase();

        return monthName_short;
    }


}

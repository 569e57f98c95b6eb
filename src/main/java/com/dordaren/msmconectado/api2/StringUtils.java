package com.dordaren.msmconectado.api2;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Elimina los tags HTML de un string.
     */
    public static String stripHtml(String content) {
        try {
            // getBytes uses the default charset, which is UTF-8 on Android, so this round trip
            // leaves the text unchanged there.
            String decoded_string = new String(content.getBytes(), "UTF-8");
            // fromHtml also decodes entities such as &amp;.
            return Html.fromHtml(decoded_string).toString();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            return "";
        }
    }

    /**
     * Remueve gallery shortcodes del script, cambiando todas las posibles combinaciones de columna.
     */
    private static String replaceGalleryColumns(String content, String column_number) {

        // Matches only attributes in the exact order size, columns, ids, with size medium, full or
        // thumbnail. Other forms stay in the text.
        return content.replaceAll(
                        "\\[gallery" +
                                " size=\"medium" +
                                "\" columns=\"" + column_number + "\" ids=[^\\]]+\\]", "")

                .replaceAll(
                        "\\[gallery" +
                                " size=\"full" +
                                "\" columns=\"" + column_number + "\" ids=[^\\]]+\\]", "")

                .replaceAll(
                        "\\[gallery" +
                                " size=\"thumbnail" +
                                "\" columns=\"" + column_number + "\" ids=[^\\]]+\\]", "");
    }

    /**
     * Remueve los shortcodes de un script de WP.
     */
    public static String removeGalleryShortcodes(String content) {

        // Si el contenido posee gallery ids, los remuevo.
        if (content.contains("[gallery")) {

            content =

                    // Remuevo los mediums
                    content.replaceAll(
                            "\\[gallery" +
                            " size=\"medium" +
                            "\" ids=[^\\]]+\\]", "")

                    // Remuevo los FULL
                    .replaceAll(
                            "\\[gallery" +
                                    " size=\"full" +
                                    "\" ids=[^\\]]+\\]", "")

                    // Remuevo los thumbnails.
                    .replaceAll(
                            "\\[gallery" +
                            " size=\"thumbnail" +
                            "\" ids=[^\\]]+\\]", "");

            // Remove gallery shortcodes with 1 column.
            content = StringUtils.replaceGalleryColumns(content, "1");

            // Remove gallery short codes with 2 columns.
            content = replaceGalleryColumns(content, "2");

            // Remove gallery shortcodes with 3 columns.
            content = replaceGalleryColumns(content, "3");

            // Remove gallery shortcodes with 4 columns.
            content = replaceGalleryColumns(content, "4");

            // Runs after the sized variants; shortcodes with other attribute orders still remain.
            content =
                    // Remuevo gallery ids de la forma [gallery ids="181"]
                    content.replaceAll("\\[gallery ids=[^\\]]+\\]", "")

                    // Remuevo gallery ids de la forma [gallery link="file" ids="181"]
                    .replaceAll("\\[gallery link=\"file\" ids=[^\\]]+\\]", "");
        }

        if (content.contains("[youtube"))
            return content.replace("youtube]", "youtube]xx").replaceAll("\\[youtube]([^<]*?)\\[/youtube", "").replace("]xx","");

        else {
            return content;
        }
    }

    /**
     * Used to shorten a text, e.g. "some long text..."
     * Strips all HTML first.
     */
    public static String truncateWords(String text, Integer limit) {
        String excerpt = "";

        // A dot does not match newlines, so this removes only tags that sit on one line; the next
        // two lines handle a tag split by a newline.
        text = text.replaceAll("<(.*?)>", "");
        text = text.replaceAll("<(.*?)\n", "");
        // Removes the first remaining '>' and the text before it on that line, which is the tail
        // of a split tag.
        text = text.replaceFirst("(.*?)>", "");
        // Entities are dropped, not turned into spaces or characters.
        text = text.replaceAll("&nbsp;", "");
        text = text.replaceAll("&amp;", "");
        text = text.replaceAll("\\[.*?\\]","");

        String[] words = text.split("\\s+");
        // Only word lengths are counted, not spaces. Example with limit 20: "uno dos tres cuatro"
        // sums to 3, 6, 10, 16; 16 + 3 < 20, so every word fits.
        Integer accumulated_characters_count = 0;

        boolean still_add_chunk = true;
        // Stops at the first word that does not fit, even if a later, shorter one would.
        for (int i = 0; (i < words.length && still_add_chunk); i++) {


            // Lenght total. 3 for the "..."
            accumulated_characters_count += words[i].length();

            // Si al límite accumulated_length + 3 lo rebasa
            if ((accumulated_characters_count + 3) < limit) {
                excerpt += words[i] + " ";
            } else {
                still_add_chunk = false;

            }
        }

        if (!still_add_chunk) {
            // The excerpt already ends with a space, so the result looks like "uno dos  ...".
            excerpt += " ...";
        } else {
            // When all words fit, the cleaned text is returned as is, not the rebuilt excerpt.
            excerpt = text;
        }

        return excerpt;
    }


    /**
     * Devuelve true si el string recibido tiene un formato correcto de email.
     */
    public static boolean isValidEmail(String email) {

        // Compilo el patrón de email
        final Pattern EMAIL_PATTERN =
                Pattern.compile  ( "^[a-zA-Z0-9_+&*-]+(?:\\." +
                    "[a-zA-Z0-9_+&*-]+)*@" +
                    "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                            "A-Z]{2,7}$");

        // Null is rejected before matching. The top-level domain must be 2 to 7 letters.
        if(email == null) {
            return false;
        } else {
            Matcher matcher = EMAIL_PATTERN.matcher(email);
            return matcher.matches();
        }
    }

    /**
     * Enmascara la parte local de un email válido, dejando visibles sus dos últimos caracteres.
     */
    public static String maskEmail(String display_mail) {

        Log.e("MailMask", "mail : "+display_mail);
        if(isValidEmail(display_mail)) {
            String[] parts = display_mail.split("@");
            String masked = "";
            for (int i = 0; i < parts[0].length() - 2; i++) {
                masked += "*";
            }
            masked += parts[0].substring(Math.max(0, parts[0].length() - 2));
            display_mail = masked + "@" + parts[1];
        }

        return display_mail;
    }

    /**
     * Enmascara el string dejando visibles los dos últimos caracteres.
     * Devuelve un string vacío si tiene 3 caracteres o menos.
     */
    public static String maskEnd(String phone) {

        String masked = "";

        // Example: "12345678" becomes "******78"; three characters or fewer give "".
        if(phone.length() > 3) {
            for (int i = 0; i < phone.length() - 2; i++) {
                masked += "*";
            }
            masked += phone.substring(phone.length() - 2);
        }

        return masked;
    }

    /**
     * Convierte un String en un MD5 hash.
     */
    public static String md5(String input) {
        // Stays empty if MD5 is unavailable.
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the default charset, so for non-ASCII input the hash depends on it.
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();

            for (byte byte_message_digest : messageDigest) {
                // 0xFF & widens the signed byte without its sign, so -1 becomes "ff". Padding
                // turns "a" into "0a", so a successful result has 32 hex digits.
                String h = Integer.toHexString(0xFF & byte_message_digest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            md5 = hexString.toString();

        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5;
    }

    public static void showNoTipsToast(Context context) {
        Toast.makeText(context, "No se han encontrado tips", Toast.LENGTH_LONG).show();
    }

    public static String encodeLastPathSegment(String fileEndpoint) {

        String[] bits = fileEndpoint.split("/");


        try {

            int last = bits.length - 1;
            // URLEncoder uses form encoding: spaces become "+" and "/" would become "%2F", which
            // is why only the last segment is encoded.
            bits[last] = URLEncoder.encode(bits[last], "UTF-8");

            /**
             * Escribo el endpoint nuevamente y reemplazo la coma y el espacio por un solo slash,
             * así otra vez es un enlace válido, con el último segmento codificado
             * (por ejemplo "blah 1.pdf" pasa a "blah+1.pdf").
             */
            fileEndpoint = Arrays.toString(bits).replace(", ", "/").replaceAll("[\\[\\]]", "");




        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return  fileEndpoint;
    }

    /**
     * Devuelve el string recibido en formato title case.
     */
    public static String toTitleCase(String text) {

        // Dots and whitespace both separate words, and the words are rejoined with single spaces,
        // so "a.b c" becomes "A B C". Text must not start with a separator: the leading empty
        // token would make substring throw.
        String[] split = text.split("[.\\s]+");

        for(int i = 0; i < split.length; i++)
        {
            String s = split[i];
            String p1 = s.substring(0, 1).toUpperCase();
            String p2 = s.substring(1).toLowerCase();
            split[i] = p1 + p2;
        }

        return TextUtils.join(" ", split);
    }

    /**
     * Pone en mayúscula la primera letra de cada palabra.
     */
    public static String capitalizeWords(String full_name) {

        // Splits on single spaces; two spaces in a row leave an empty word and charAt(0) throws.
        // Unlike toTitleCase, the rest of each word keeps its case.
        String strSplit[] = full_name.split(" ");

        StringBuffer buff = new StringBuffer();

        for(String st : strSplit){
            buff.append(Character.toUpperCase(st.charAt(0))).append(st.substring(1)).append(" ");
        }

        return buff.toString().trim();
    }


}

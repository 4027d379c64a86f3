package com.talnerix.pointofsale.posBaxiIris.utils;

public class StringUtils {

    /**
     * Escapes text as the body of a Java/JavaScript string literal: backslash, both quotes, line
     * breaks and tabs. A null text stays null.
     */
    public static String escapeString(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

/*
 * Maps a reflected field's name to an output name by one of five fixed rules, each constant
 * overriding translateName. The word-splitting rules use separateWords, which puts a separator
 * before each uppercase character except at the start, and capitalizeFirst upper-cases the first
 * letter while keeping any non-letters ahead of it.
 */
package com.google.a;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * An enumeration that defines a few standard naming conventions for field names.
 */
public enum FieldNamingPolicy implements FieldNamingStrategy {

    
    IDENTITY() {
    	@Override
    	public String translateName(Field f) {
    		return f.getName();
    	}
    },

    
    UPPER_CAMEL_CASE() {
    	@Override
    	public String translateName(Field f) {
    		return capitalizeFirst(f.getName());
    	}
    },

    
    UPPER_CAMEL_CASE_WITH_SPACES() {
    	@Override
    	public String translateName(Field f) {
    		return capitalizeFirst(separateWords(f.getName(), " "));
    	}
    },

    
    LOWER_CASE_WITH_UNDERSCORES() {
    	@Override
    	public String translateName(Field f) {
    		// Locale.ENGLISH keeps the lower-casing independent of the device locale, whose rules
    		// for letters such as 'I' can differ.
    		return separateWords(f.getName(), "_").toLowerCase(Locale.ENGLISH);
    	}
    },

    
    LOWER_CASE_WITH_DASHES() {
    	@Override
    	public String translateName(Field f) {
    		return separateWords(f.getName(), "-").toLowerCase(Locale.ENGLISH);
    	}
    };

   
    /**
     * Returns c followed by suffix from startAt on, or c alone when startAt is at or past the end;
     * for example ('A', "a", 1) gives "A".
     */
    private static String charWithSuffix(char c, String suffix, int startAt) {
      return (startAt < suffix.length()) ? c + suffix.substring(startAt) : String.valueOf(c);
    }
    
    
    /**
     * Requires a non-empty string, since charAt(0) throws on empty input. The loop stops before
     * the last character, so an all-non-letter string ends with capitalChar on its last character.
     * Example "_foo": '_' is appended, the loop stops at 'f', which becomes 'F', and the rest from
     * index 2 gives "_Foo".
     */
    static String capitalizeFirst(String s) {
      StringBuilder transformed = new StringBuilder();
      int i = 0;
      char capitalChar = s.charAt(i);
      // Keep leading non-letter characters as they are
      for (int n = s.length() - 1; i < n; capitalChar = s.charAt(++i)) {
        if (Character.isLetter(capitalChar)) {
          break;
        }
        transformed.append(capitalChar);
      }

      
      // When the found letter is already uppercase, nothing needs changing and the input is
      // returned as is.
      if (Character.isUpperCase(capitalChar)) {
        return s;
      } else {
        capitalChar = Character.toUpperCase(capitalChar);
        return transformed.append(charWithSuffix(capitalChar, s, i + 1)).toString();
      }
    }

    
    /**
     * Example "someFieldName" with "_" gives "some_Field_Name", and "URL" gives "U_R_L". Callers
     * lower-case the result afterwards when needed.
     */
    static String separateWords(String s, String separator) {
      StringBuilder transformed = new StringBuilder();
      for (int i = 0, n = s.length(); i < n; i++) {
        char c = s.charAt(i);

        // The length check keeps a leading uppercase character from getting a separator in front
        // of it.
        if (Character.isUpperCase(c) && transformed.length() != 0) {
          transformed.append(separator);
        }

        transformed.append(c);
      }
      return transformed.toString();
    }
}

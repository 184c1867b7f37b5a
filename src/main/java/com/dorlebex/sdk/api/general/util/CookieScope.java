/*
 * Names three cookie scopes, WIDGET, SESSION and APP, and at class load fills two private tables
 * that pair each scope with the codes 0, 1 and 2 in both directions.
 */
package com.dorlebex.sdk.api.general.util;

import java.util.HashMap;
import java.util.Map;

public enum CookieScope {

    WIDGET, SESSION, APP;
    private static final Map<CookieScope, Integer> codeByScope = new HashMap<CookieScope, Integer>();
    private static final Map<Integer, CookieScope> scopeByCode = new HashMap<Integer, CookieScope>();
    static
    {
        codeByScope.put(WIDGET, 0);
        codeByScope.put(SESSION, 1);
        codeByScope.put(APP, 2);

        scopeByCode.put(0, WIDGET);
        scopeByCode.put(1, SESSION);
        scopeByCode.put(2, APP);
    }

}

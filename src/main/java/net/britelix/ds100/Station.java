/*
 * Plain data holder for one station: fields are package-visible, set directly by the loading code
 * or by callers such as the tests, and stay null until assigned.
 */
package net.britelix.ds100;

/**
 * One operating point as read from res/raw/stationen or res/raw/gleiskm, with the search flags
 * and the favorite marker of the current list.
 */
class Station {
    String code;
    String name;
    String shortName;
    String eva;
    String type;
    String locationCode;
    String ifopt;
    String address;
    String geo;
    String track;
    String detail;
    /** "ds100" or "free" while listed as a favorite, "" once removed. */
    String source;
    Boolean exactMatch;
    Boolean trackMatch;
}

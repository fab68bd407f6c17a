/*
 * Three kinds of permission request, plus a shared, mutable request-code base.
 */
package app.core;

public enum PermissionRequestKind
{
    Files,
    Icons,
    Accounts;

    public static int requestCodeBase = 100;
}

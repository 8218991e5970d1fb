/*
 * Callbacks an account provider makes when an import ends: three success forms, carrying an id and
 * password, a server primitive, or an id with email and token, and one failure form.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Outcomes of importing an account from an account provider.
 */
interface GAccountImportListener
{
    void accountImported(String id, String password);
    void accountImported(GPrimitive output);
    void accountImported(String id, String email, String token);
    void failedToImport(boolean critical, int type);
}

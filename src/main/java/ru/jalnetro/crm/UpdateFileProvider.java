/*
 * Empty FileProvider subclass; all URI-sharing behaviour is inherited unchanged.
 */
package ru.jalnetro.crm;

import androidx.core.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
}

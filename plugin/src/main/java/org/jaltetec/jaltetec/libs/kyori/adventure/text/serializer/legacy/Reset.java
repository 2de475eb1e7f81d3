/*
 * A one-constant enum supplying a single shared TextFormat value, INSTANCE.
 */
package org.jaltetec.jaltetec.libs.kyori.adventure.text.serializer.legacy;

import org.jaltetec.jaltetec.libs.kyori.adventure.text.format.TextFormat;

public enum Reset implements TextFormat {
  INSTANCE;
}

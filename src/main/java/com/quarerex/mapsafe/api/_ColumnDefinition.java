/*
 * Describes one table column by its name, its SQL type and constraint text, and its index flags,
 * and is consumed by createTable. Instances come only from the two factories. Equality and hash
 * use only the name and ignore case, so a set of definitions keeps one entry per case-insensitive
 * column name.
 */
package com.quarerex.mapsafe.api;

class _ColumnDefinition {
  private String columnName;
  private String columnSQL;
  private boolean hasIndex = false;
  private boolean hasUniqueIndex = false;

  private _ColumnDefinition(String columnName, String columnSQL,
      boolean hasIndex, boolean uniqueIndex) {
    this.columnName = columnName;
    this.columnSQL = columnSQL;
    this.hasIndex = hasIndex;
    hasUniqueIndex = uniqueIndex;
  }

  public static _ColumnDefinition getUnindexedColumnDefinition(
      String columnName, String columnSQL) {
    return new _ColumnDefinition(columnName, columnSQL, false, false);
  }

  public static _ColumnDefinition getIndexedColumnDefinition(
      String columnName, String columnSQL, boolean uniqueIndex) {
    // The unique flag takes effect only here, because createTable checks hasIndex before it checks
    // hasUniqueIndex; the unindexed factory sets both flags to false.
    return new _ColumnDefinition(columnName, columnSQL, true, uniqueIndex);
  }

  public String getColumnName() {
    return columnName;
  }

  public String getColumnSQL() {
    return columnSQL;
  }

  public boolean hasIndex() {
    return hasIndex;
  }

  public boolean hasUniqueIndex() {
    return hasUniqueIndex;
  }

  @Override
  public int hashCode() {
    int result = 31;
    for (int i = 0; i < columnName.length(); i++) {
      // Each character is uppercased and then lowercased, so "Name" and "NAME" hash identically,
      // which matches equalsIgnoreCase in equals as hash-based sets require.
      result = 31 * result + Character.toLowerCase(Character.toUpperCase(columnName.charAt(i)));
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    boolean equal = false;
    if (o != null && o instanceof _ColumnDefinition) {
      _ColumnDefinition colDef = (_ColumnDefinition) o;
      // Only the names are compared, so two definitions with the same name but different SQL text
      // or index flags count as equal, and a set keeps whichever was added first.
      if (columnName.equalsIgnoreCase(colDef.columnName)) {
        equal = true;
      }
    }
    return equal;
  }
}

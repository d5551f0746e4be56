// Stands in for DBFlow's DatabaseStatement (library not served): the bindings the generated
// adapters declare (nothing here compiles statements; rows go through ContentValues).
package com.raizlabs.android.dbflow.structure.b;

public interface f {
    void a(int index, String value);

    void a(int index);

    void a(int index, long value);
}

/*
 * Single-method interface that takes one TParam value and returns nothing.
 */
package app.util2;

public interface Callback<TParam> {
    void accept(TParam param);
}

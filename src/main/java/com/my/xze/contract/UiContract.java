/*
 * Empty interface with no members to implement.
 */
package com.my.xze.contract;

public interface UiContract {
}

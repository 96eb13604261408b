/*
 * Generic holder with one public, mutable field named command of type T.
 */
package com.lornetor.ifa.mirror.messaging;

public class Command<T> {
    public T command;
}

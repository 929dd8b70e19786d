/*
 * Gives ViewSubscriber a second name in the net package; both names are the same type.
 */
package com.privevex.user.net

typealias HttpSubscriber<T> = com.privevex.user.api.ViewSubscriber<T>

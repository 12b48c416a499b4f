/*
 * Query filter conditions form a sealed tree, where leaf variants pair a column with a value and
 * And and Or nest lists of further conditions.
 */
package com.bririria.quartz.nip01Core.store.sqlite.sql

sealed interface Condition {
    data class Raw(val condition: String) : Condition

    /**
     * Only Equals and NotEquals accept a null value; the ordering comparisons require a non-null
     * one.
     */
    data class Equals(val column: String, val value: Any?) : Condition
    data class NotEquals(val column: String, val value: Any?) : Condition
    data class GreaterThan(val column: String, val value: Any) : Condition
    data class GreaterThanOrEquals(val column: String, val value: Any) : Condition
    data class LessThan(val column: String, val value: Any) : Condition
    data class LessThanOrEquals(val column: String, val value: Any) : Condition
    data class Like(val column: String, val value: String) : Condition
    /**
     * Match names a table, not a column.
     */
    data class Match(val table: String, val value: String) : Condition

    data class IsNull(val column: String) : Condition
    data class IsNotNull(val column: String) : Condition

    data class In(val column: String, val values: List<Any>) : Condition

    data class And(val conditions: List<Condition>) : Condition
    data class Or(val conditions: List<Condition>) : Condition

    /**
     * Empty is a plain class, so two instances are never equal under ==, unlike the data classes.
     */
    class Empty() : Condition
}

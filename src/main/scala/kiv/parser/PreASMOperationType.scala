package kiv.parser

/**
 * The kind of an operation of a data ASM: interface, internal, auxiliary, initialization or
 * recovery operation.
 */
abstract class PreASMOperationType extends PreOperationType

package kiv.signature

/** The signature (sorts, operations, procedures, variables, metavariables) of the object. */
trait CurrentsigPatAssign extends CurrentsigObject

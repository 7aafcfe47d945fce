package kiv.automaton

/**
 * The data of one step of an automaton, collected before its axioms are generated:
 * StepDataNormal, StepDataAtomic, StepDataGlobal or StepDataGlobalSimple.
 */
abstract class StepData

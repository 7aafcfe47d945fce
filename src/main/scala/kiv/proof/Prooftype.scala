package kiv.proof

import kiv.util.KivType

/**
 * Kind of proofs a unit holds: Predlogiclemmapt, Modulelemmapt or Unknownpt.
 */
abstract class Prooftype extends KivType

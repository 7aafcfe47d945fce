package kiv.rule

import kiv.util.KivType

/**
 * Kind of an induction: Standardinductiontype or Nonstandardinductiontype.
 */
abstract class Inductiontype extends KivType {
  def standardinductiontypep : Boolean = false
  def nonstandardinductiontypep : Boolean = false
}

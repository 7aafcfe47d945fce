/*
 * Wraps a function that transforms a Tlrule over T2 into a Tlrule over T3, together with its hash.
 */
package kiv.tl

import kiv.util.{Hashval, KivType}

case class Strategy[T2, T3](s_hash: Hashval, s_func: Tlrule[T2, T2] => Tlrule[T3, T3]) extends KivType {
  def strategyp = true
}

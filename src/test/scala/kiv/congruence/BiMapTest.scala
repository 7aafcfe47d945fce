package kiv.congruence

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The congruence closure keeps its classes in a BiMap: the invariant that both directions agree
// must hold after every update.
class BiMapTest {

  @Test
  def addingAPairDropsTheOldPartnersOfBothSides(): Unit = {
    val m = BiMap.empty[Int, String] + (1 -> "a") + (2 -> "b") + (1 -> "b")
    assertEquals(1, m.size)
    assertEquals(Some("b"), m.byLeft(1))
    assertEquals(Some(1), m.byRight("b"))
    assertFalse(m.containsLeft(2))
    assertFalse(m.containsRight("a"))
  }

  @Test
  def removingAnAbsentLeftFails(): Unit = {
    val m = BiMap.empty[Int, String] + (1 -> "a")
    assertFalse(m.removedLeft(1).containsRight("a"))
    assertThrows(classOf[IllegalArgumentException], () => { m.removedLeft(2); () })
  }
}

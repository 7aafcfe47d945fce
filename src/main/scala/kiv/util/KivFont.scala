package kiv.util

import scala.collection.mutable.HashMap

object KivFont {

  /**
   * Row i describes KIV code i, because convertToUnicode reads the row at index c, so rows must
   * stay in code order and the table must keep exactly 256 rows. Codes 0x00 to 0x9F map to the
   * same Unicode value and have an empty name. Codes 0xA0 to 0xFF map to math and Greek symbols
   * elsewhere in Unicode. Two of those rows reuse Latin-1 values: row 0xB5 lists U+00AC and row
   * 0xD4 lists U+00D7. Removing a row shifts every later code and breaks the loops below that run
   * to index 255.
   */
  val fontTable: Array[KivChar] =
    Array(new KivChar(0x00.toChar, "", 0x00.toChar, ""),
      new KivChar(0x01.toChar, "", 0x01.toChar, ""),
      new KivChar(0x02.toChar, "", 0x02.toChar, ""),
      new KivChar(0x03.toChar, "", 0x03.toChar, ""),
      new KivChar(0x04.toChar, "", 0x04.toChar, ""),
      new KivChar(0x05.toChar, "", 0x05.toChar, ""),
      new KivChar(0x06.toChar, "", 0x06.toChar, ""),
      new KivChar(0x07.toChar, "", 0x07.toChar, ""),
      new KivChar(0x08.toChar, "", 0x08.toChar, ""),
      new KivChar(0x09.toChar, "", 0x09.toChar, ""),
      new KivChar(0x0A.toChar, "", 0x0A.toChar, ""),
      new KivChar(0x0B.toChar, "", 0x0B.toChar, ""),
      new KivChar(0x0C.toChar, "", 0x0C.toChar, ""),
      new KivChar(0x0D.toChar, "", 0x0D.toChar, ""),
      new KivChar(0x0E.toChar, "", 0x0E.toChar, ""),
      new KivChar(0x0F.toChar, "", 0x0F.toChar, ""),
      new KivChar(0x10.toChar, "", 0x10.toChar, ""),
      new KivChar(0x11.toChar, "", 0x11.toChar, ""),
      new KivChar(0x12.toChar, "", 0x12.toChar, ""),
      new KivChar(0x13.toChar, "", 0x13.toChar, ""),
      new KivChar(0x14.toChar, "", 0x14.toChar, ""),
      new KivChar(0x15.toChar, "", 0x15.toChar, ""),
      new KivChar(0x16.toChar, "", 0x16.toChar, ""),
      new KivChar(0x17.toChar, "", 0x17.toChar, ""),
      new KivChar(0x18.toChar, "", 0x18.toChar, ""),
      new KivChar(0x19.toChar, "", 0x19.toChar, ""),
      new KivChar(0x1A.toChar, "", 0x1A.toChar, ""),
      new KivChar(0x1B.toChar, "", 0x1B.toChar, ""),
      new KivChar(0x1C.toChar, "", 0x1C.toChar, ""),
      new KivChar(0x1D.toChar, "", 0x1D.toChar, ""),
      new KivChar(0x1E.toChar, "", 0x1E.toChar, ""),
      new KivChar(0x1F.toChar, "", 0x1F.toChar, ""),
      new KivChar(0x20.toChar, "", 0x20.toChar, ""),  // ' ' space
      new KivChar(0x21.toChar, "", 0x21.toChar, ""),  // ! perfect
      new KivChar(0x22.toChar, "", 0x22.toChar, ""),  // " perfect
      new KivChar(0x23.toChar, "", 0x23.toChar, ""),  // # perfect
      new KivChar(0x24.toChar, "", 0x24.toChar, ""),  // $ perfect
      new KivChar(0x25.toChar, "", 0x25.toChar, ""),  // % perfect
      new KivChar(0x26.toChar, "", 0x26.toChar, ""),  // & perfect
      new KivChar(0x27.toChar, "", 0x27.toChar, ""),  // ' perfect
      new KivChar(0x28.toChar, "", 0x28.toChar, ""),  // ( perfect
      new KivChar(0x29.toChar, "", 0x29.toChar, ""),  // ) perfect
      new KivChar(0x2A.toChar, "", 0x2A.toChar, ""),  // * perfect
      new KivChar(0x2B.toChar, "", 0x2B.toChar, ""),  // + perfect
      new KivChar(0x2C.toChar, "", 0x2C.toChar, ""),  // , perfect
      new KivChar(0x2D.toChar, "", 0x2D.toChar, ""),  // - perfect
      new KivChar(0x2E.toChar, "", 0x2E.toChar, ""),  // . perfect
      new KivChar(0x2F.toChar, "", 0x2F.toChar, ""),  // / perfect
      new KivChar(0x30.toChar, "", 0x30.toChar, ""),  // 0 perfect
      new KivChar(0x31.toChar, "", 0x31.toChar, ""),  // 1 perfect
      new KivChar(0x32.toChar, "", 0x32.toChar, ""),  // 2 perfect
      new KivChar(0x33.toChar, "", 0x33.toChar, ""),  // 3 perfect
      new KivChar(0x34.toChar, "", 0x34.toChar, ""),  // 4 perfect
      new KivChar(0x35.toChar, "", 0x35.toChar, ""),  // 5 perfect
      new KivChar(0x36.toChar, "", 0x36.toChar, ""),  // 6 perfect
      new KivChar(0x37.toChar, "", 0x37.toChar, ""),  // 7 perfect
      new KivChar(0x38.toChar, "", 0x38.toChar, ""),  // 8 perfect
      new KivChar(0x39.toChar, "", 0x39.toChar, ""),  // 9 perfect
      new KivChar(0x3A.toChar, "", 0x3A.toChar, ""),  // : perfect
      new KivChar(0x3B.toChar, "", 0x3B.toChar, ""),  // ; perfect
      new KivChar(0x3C.toChar, "", 0x3C.toChar, ""),  // < perfect
      new KivChar(0x3D.toChar, "", 0x3D.toChar, ""),  // = perfect
      new KivChar(0x3E.toChar, "", 0x3E.toChar, ""),  // > perfect
      new KivChar(0x3F.toChar, "", 0x3F.toChar, ""),  // ? perfect
      new KivChar(0x40.toChar, "", 0x40.toChar, ""),  // @ perfect
      new KivChar(0x41.toChar, "", 0x41.toChar, ""),  // A perfect
      new KivChar(0x42.toChar, "", 0x42.toChar, ""),  // B perfect
      new KivChar(0x43.toChar, "", 0x43.toChar, ""),  // C perfect
      new KivChar(0x44.toChar, "", 0x44.toChar, ""),  // D perfect
      new KivChar(0x45.toChar, "", 0x45.toChar, ""),  // E perfect
      new KivChar(0x46.toChar, "", 0x46.toChar, ""),  // F perfect
      new KivChar(0x47.toChar, "", 0x47.toChar, ""),  // G perfect
      new KivChar(0x48.toChar, "", 0x48.toChar, ""),  // H perfect
      new KivChar(0x49.toChar, "", 0x49.toChar, ""),  // I perfect
      new KivChar(0x4A.toChar, "", 0x4A.toChar, ""),  // J perfect
      new KivChar(0x4B.toChar, "", 0x4B.toChar, ""),  // K perfect
      new KivChar(0x4C.toChar, "", 0x4C.toChar, ""),  // L perfect
      new KivChar(0x4D.toChar, "", 0x4D.toChar, ""),  // M perfect
      new KivChar(0x4E.toChar, "", 0x4E.toChar, ""),  // N perfect
      new KivChar(0x4F.toChar, "", 0x4F.toChar, ""),  // O perfect
      new KivChar(0x50.toChar, "", 0x50.toChar, ""),  // P perfect
      new KivChar(0x51.toChar, "", 0x51.toChar, ""),  // Q perfect
      new KivChar(0x52.toChar, "", 0x52.toChar, ""),  // R perfect
      new KivChar(0x53.toChar, "", 0x53.toChar, ""),  // S perfect
      new KivChar(0x54.toChar, "", 0x54.toChar, ""),  // T perfect
      new KivChar(0x55.toChar, "", 0x55.toChar, ""),  // U perfect
      new KivChar(0x56.toChar, "", 0x56.toChar, ""),  // V perfect
      new KivChar(0x57.toChar, "", 0x57.toChar, ""),  // W perfect
      new KivChar(0x58.toChar, "", 0x58.toChar, ""),  // X perfect
      new KivChar(0x59.toChar, "", 0x59.toChar, ""),  // Y perfect
      new KivChar(0x5A.toChar, "", 0x5A.toChar, ""),  // Z perfect
      new KivChar(0x5B.toChar, "", 0x5B.toChar, ""),  // [ perfect
      new KivChar(0x5C.toChar, "\\", 0x5C.toChar, ""),  // \ perfect
      new KivChar(0x5D.toChar, "", 0x5D.toChar, ""),  // ] perfect
      new KivChar(0x5E.toChar, "", 0x5E.toChar, ""),  // ^ perfect
      new KivChar(0x5F.toChar, "", 0x5F.toChar, ""),  // _ perfect
      new KivChar(0x60.toChar, "", 0x60.toChar, ""),  // ` perfect
      new KivChar(0x61.toChar, "", 0x61.toChar, ""),  // a perfect
      new KivChar(0x62.toChar, "", 0x62.toChar, ""),  // b perfect
      new KivChar(0x63.toChar, "", 0x63.toChar, ""),  // c perfect
      new KivChar(0x64.toChar, "", 0x64.toChar, ""),  // d perfect
      new KivChar(0x65.toChar, "", 0x65.toChar, ""),  // e perfect
      new KivChar(0x66.toChar, "", 0x66.toChar, ""),  // f perfect
      new KivChar(0x67.toChar, "", 0x67.toChar, ""),  // g perfect
      new KivChar(0x68.toChar, "", 0x68.toChar, ""),  // h perfect
      new KivChar(0x69.toChar, "", 0x69.toChar, ""),  // i perfect
      new KivChar(0x6A.toChar, "", 0x6A.toChar, ""),  // j perfect
      new KivChar(0x6B.toChar, "", 0x6B.toChar, ""),  // k perfect
      new KivChar(0x6C.toChar, "", 0x6C.toChar, ""),  // l perfect
      new KivChar(0x6D.toChar, "", 0x6D.toChar, ""),  // m perfect
      new KivChar(0x6E.toChar, "", 0x6E.toChar, ""),  // n perfect
      new KivChar(0x6F.toChar, "", 0x6F.toChar, ""),  // o perfect
      new KivChar(0x70.toChar, "", 0x70.toChar, ""),  // p perfect
      new KivChar(0x71.toChar, "", 0x71.toChar, ""),  // q perfect
      new KivChar(0x72.toChar, "", 0x72.toChar, ""),  // r perfect
      new KivChar(0x73.toChar, "", 0x73.toChar, ""),  // s perfect
      new KivChar(0x74.toChar, "", 0x74.toChar, ""),  // t perfect
      new KivChar(0x75.toChar, "", 0x75.toChar, ""),  // u perfect
      new KivChar(0x76.toChar, "", 0x76.toChar, ""),  // v perfect
      new KivChar(0x77.toChar, "", 0x77.toChar, ""),  // w perfect
      new KivChar(0x78.toChar, "", 0x78.toChar, ""),  // x perfect
      new KivChar(0x79.toChar, "", 0x79.toChar, ""),  // y perfect
      new KivChar(0x7A.toChar, "", 0x7A.toChar, ""),  // z perfect
      new KivChar(0x7B.toChar, "", 0x7B.toChar, ""),  // { perfect
      new KivChar(0x7C.toChar, "", 0x7C.toChar, ""),  // | perfect
      new KivChar(0x7D.toChar, "", 0x7D.toChar, ""),  // } perfect
      new KivChar(0x7E.toChar, "", 0x7E.toChar, ""),  // ~ perfect
      new KivChar(0x7F.toChar, "", 0x7F.toChar, ""),
      new KivChar(0x80.toChar, "", 0x80.toChar, ""),
      new KivChar(0x81.toChar, "", 0x81.toChar, ""),
      new KivChar(0x82.toChar, "", 0x82.toChar, ""),
      new KivChar(0x83.toChar, "", 0x83.toChar, ""),
      new KivChar(0x84.toChar, "", 0x84.toChar, ""),
      new KivChar(0x85.toChar, "", 0x85.toChar, ""),
      new KivChar(0x86.toChar, "", 0x86.toChar, ""),
      new KivChar(0x87.toChar, "", 0x87.toChar, ""),
      new KivChar(0x88.toChar, "", 0x88.toChar, ""),
      new KivChar(0x89.toChar, "", 0x89.toChar, ""),
      new KivChar(0x8A.toChar, "", 0x8A.toChar, ""),
      new KivChar(0x8B.toChar, "", 0x8B.toChar, ""),
      new KivChar(0x8C.toChar, "", 0x8C.toChar, ""),
      new KivChar(0x8D.toChar, "", 0x8D.toChar, ""),
      new KivChar(0x8E.toChar, "", 0x8E.toChar, ""),
      new KivChar(0x8F.toChar, "", 0x8F.toChar, ""),
      new KivChar(0x90.toChar, "", 0x90.toChar, ""),
      new KivChar(0x91.toChar, "", 0x91.toChar, ""),
      new KivChar(0x92.toChar, "", 0x92.toChar, ""),
      new KivChar(0x93.toChar, "", 0x93.toChar, ""),
      new KivChar(0x94.toChar, "", 0x94.toChar, ""),
      new KivChar(0x95.toChar, "", 0x95.toChar, ""),
      new KivChar(0x96.toChar, "", 0x96.toChar, ""),
      new KivChar(0x97.toChar, "", 0x97.toChar, ""),
      new KivChar(0x98.toChar, "", 0x98.toChar, ""),
      new KivChar(0x99.toChar, "", 0x99.toChar, ""),
      new KivChar(0x9A.toChar, "", 0x9A.toChar, ""),
      new KivChar(0x9B.toChar, "", 0x9B.toChar, ""),
      new KivChar(0x9C.toChar, "", 0x9C.toChar, ""),
      new KivChar(0x9D.toChar, "", 0x9D.toChar, ""),
      new KivChar(0x9E.toChar, "", 0x9E.toChar, ""),
      new KivChar(0x9F.toChar, "", 0x9F.toChar, ""),
      new KivChar(0x00A0.toChar, "mapsto", 0x21A6.toChar, "M: RIGHTWARDS ARROW FROM BAR", 1, "mapsto"), // ↦ RIGHTWARDS ARROW FROM BAR
      new KivChar(0x00A1.toChar, "circle", 0x25CB.toChar, "GS: WHITE CIRCLE", 1, "circle", "next", "snx"), // ○ WHITE CIRCLE
      new KivChar(0x00A2.toChar, "box", 0x25A1.toChar, "GS: WHITE SQUARE", 1, "box", "always", "forever"), // □ WHITE SQUARE
      new KivChar(0x00A3.toChar, "diamond", 0x25C7.toChar, "GS: WHITE DIAMOND", 1, "diamond", "eventually"), // ◇ WHITE DIAMOND
      new KivChar(0x00A4.toChar, "models", 0x22A7.toChar, "M:  MODELS", 1, "models", "|="), // ⊧ MODELS
      new KivChar(0x00A5.toChar, "follows", 0x22A6.toChar, "M:  ASSERTION", 1, "follows", "Fol", "|-"), // ⊦ ASSERTION
      new KivChar(0x00A6.toChar, "lsem", 0x27E6.toChar, "MM:  MATHEMATICAL LEFT WHITE SQUARE BRACKET", 1, "lsem", "[["), // ⟦ MATHEMATICAL LEFT WHITE SQUARE BRACKET
      new KivChar(0x00A7.toChar, "rsem", 0x27E7.toChar, "MM:  METHEMATICAL RIGHT WHITE SQUARE BRACKET", 1, "rsem", "]]"), // ⟧ MATHEMATICAL RIGHT WHITE SQUARE BRACKET
      new KivChar(0x00A8.toChar, "le", 0x2264.toChar, "M:  LESS-THAN OR EQUAL TO", 1, "lessorequal", "le", "<="), // ≤ LESS-THAN OR EQUAL TO
      new KivChar(0x00A9.toChar, "ge", 0x2265.toChar, "M:  GREATER-THAN OR EQUAL TO", 1, "ge", "greaterorequal", ">="), // ≥ GREATER-THAN OR EQUAL TO
      new KivChar(0x00AA.toChar, "ssubset", 0x2282.toChar, "M:  SUBSET OF", 1, "ssubset"), // ⊂ SUBSET OF
      new KivChar(0x00AB.toChar, "supset", 0x2283.toChar, "M:  SUPERSET OF", 1, "supset", "ite"), // ⊃ SUPERSET OF
      new KivChar(0x00AC.toChar, "leftarrow", 0x2190.toChar, "A:  LEFTWARDS ARROW", 1, "leftarrow", "<-"), // ← LEFTWARDS ARROW
      new KivChar(0x00AD.toChar, "implies", 0x2192.toChar, "A:  RIGHTWARDS ARROW", 1, "implies", "Imp", "->"), // → RIGHTWARDS ARROW
      new KivChar(0x00AE.toChar, "uparrow", 0x2191.toChar, "A:  UPWARDS ARROW", 1, "uparrow", "^"), // ↑ UPWARDS ARROW
      new KivChar(0x00AF.toChar, "downarrow", 0x2193.toChar, "A:  DOWNWARDS ARROW", 1, "downarrow"), // ↓ DOWNWARDS ARROW
      new KivChar(0x00B0.toChar, "equivalent", 0x2194.toChar, "A:  LEFT RIGHT ARROW", 1, "equivalent", "Equiv", "<->"), // ↔ LEFT RIGHT ARROW
      new KivChar(0x00B1.toChar, "ni", 0x220B.toChar, "M:  CONTAINS AS MEMBER", 1, "ni", "owns"), // ∋ CONTAINS AS MEMBER
      new KivChar(0x00B2.toChar, "in", 0x2208.toChar, "M:  ELEMENT OF", 1, "in"), // ∈ ELEMENT OF
      new KivChar(0x00B3.toChar, "forall", 0x2200.toChar, "M:  FOR ALL", 1, "all", "forall", "All"), // ∀ FOR ALL
      new KivChar(0x00B4.toChar, "exists", 0x2203.toChar, "M:  THERE EXISTS", 1, "exists", "Ex"), // ∃ THERE EXISTS
      new KivChar(0x00B5.toChar, "not", 0x00AC.toChar, "LS: NOT SIGN", 1, "not", "negation", "Not"), // ¬ NOT SIGN
      new KivChar(0x00B6.toChar, "union", 0x222A.toChar, "M:  UNION", 1, "union", "cup"), // ∪ UNION
      new KivChar(0x00B7.toChar, "intersection", 0x2229.toChar, "M:  INTERSECTION", 1, "intersection", "cap"), // ∩ INTERSECTION
      new KivChar(0x00B8.toChar, "and", 0x2227.toChar, "M:  LOGICAL AND", 1, "and", "And"), // ∧ LOGICAL AND
      new KivChar(0x00B9.toChar, "or", 0x2228.toChar, "M:  LOGICAL OR", 1, "or", "Or"), // ∨ LOGICAL OR
      new KivChar(0x00BA.toChar, "top", 0x22A4.toChar, "M:  DOWN TACK", 1, "top"), // ⊤ DOWN TACK
      new KivChar(0x00BB.toChar, "bottom", 0x22A5.toChar, "M:  UP TACK", 1, "bottom"), // ⊥ UP TACK
      new KivChar(0x00BC.toChar, "revsemimp", 0x21D0.toChar, "A:  LEFTWAREDS DOUBLE ARROW", 1, "revsemimp", "doubleleftarrow"), // ⇐ LEFTWAREDS DOUBLE ARROW
      new KivChar(0x00BD.toChar, "semimp", 0x21D2.toChar, "A:  RIGHTWARDS DOUBLE ARROW", 1, "semimp", "df"), // ⇒ RIGHTWARDS DOUBLE ARROW
      new KivChar(0x00BE.toChar, "integral", 0x222B.toChar, "M:  INTEGRAL", 1, "integral"), // ∫ INTEGRAL
      new KivChar(0x00BF.toChar, "infinity", 0x221E.toChar, "M:  INFINITY", 1, "infinity"), // ∞ INFINITY
      new KivChar(0x00C0.toChar, "lceil", 0x2308.toChar, "MT: LEFT CEILING", 1, "lceil"), // ⌈ LEFT CEILING
      new KivChar(0x00C1.toChar, "rceil", 0x2309.toChar, "MT: RIGHT CEILING", 1, "rceil"), // ⌉ RIGHT CEILING
      new KivChar(0x00C2.toChar, "subset", 0x2286.toChar, "M:  SUBSET OF OR EQUAL TO", 1, "subset"), // ⊆ SUBSET OF OR EQUAL TO
      new KivChar(0x00C3.toChar, "supseteq", 0x2287.toChar, "M:  SUPERSET OF OR EQUAL TO", 1, "supseteq"), // ⊇ SUPERSET OF OR EQUAL TO
      new KivChar(0x00C4.toChar, "Delta", 0x0394.toChar, "G:  GREEK CAPITAL LETTER DELTA", 2, "Delta"), // Δ GREEK CAPITAL LETTER DELTA
      new KivChar(0x00C5.toChar, "congruent", 0x2261.toChar, "M:  IDENTICAL TO", 1, "congruent"), // ≡ IDENTICAL TO
      new KivChar(0x00C6.toChar, "Phi", 0x03A6.toChar, "G:  GREEK CAPITAL LETTER PHI", 2, "Phi"), // Φ GREEK CAPITAL LETTER PHI
      new KivChar(0x00C7.toChar, "Gamma", 0x0393.toChar, "G:  GREEK CAPITAL LETTER GAMMA", 2, "Gamma"), // Γ GREEK CAPITAL LETTER GAMMA
      new KivChar(0x00C8.toChar, "lfloor", 0x230A.toChar, "MT: LEFT FLOOR", 1, "lfloor"), // ⌊ LEFT FLOOR
      new KivChar(0x00C9.toChar, "rfloor", 0x230B.toChar, "MT: RIGHT FLOOR", 1, "rfloor"), // ⌋ RIGHT FLOOR
      new KivChar(0x00CA.toChar, "lsls", 0x226A.toChar, "M:  MUCH LESS-THAN", 1, "lsls", "muchless", "<<"), // ≪ MUCH LESS-THAN
      new KivChar(0x00CB.toChar, "grgr", 0x226B.toChar, "M:  MUCH GREATER-THAN", 1, "grgr", "muchgreater", ">>"), // ≫ MUCH GREATER-THAN
      new KivChar(0x00CC.toChar, "Lambda", 0x039B.toChar, "G:  GREEK CAPITAL LETTER LAMBDA", 2, "Lambda"), // Λ GREEK CAPITAL LETTER LAMBDA
      new KivChar(0x00CD.toChar, "glb", 0x2293.toChar, "M:  SQUARE CAP", 1, "glb"), // ⊓ SQUARE CAP
      new KivChar(0x00CE.toChar, "lub", 0x2294.toChar, "M:  SQUARE CUP", 1, "lub"), // ⊔ SQUARE CUP
      new KivChar(0x00CF.toChar, "Omega", 0x03A9.toChar, "G:  GREEK CAPITAL LETTER OMEGA", 2, "Omega"), // Ω GREEK CAPITAL LETTER OMEGA
      new KivChar(0x00D0.toChar, "Pi", 0x03A0.toChar, "G:  GREEK CAPITAL LETTER PI", 2, "Pi"), // Π GREEK CAPITAL LETTER PI
      new KivChar(0x00D1.toChar, "parallel", 0x2225.toChar, "M:  PARALLEL TO", 1, "||", "parallel"), // ∥ PARALLEL TO
      new KivChar(0x00D2.toChar, "triangle", 0x25B3.toChar, "GS: WHITE UP-POINTING TRIANGLE", 1, "triangle"), // △ WHITE UP-POINTING TRIANGLE
      new KivChar(0x00D3.toChar, "Sigma", 0x03A3.toChar, "G:  GREEK CAPITAL LETTER SIGMA", 2, "Sigma"), // Σ GREEK CAPITAL LETTER SIGMA
      new KivChar(0x00D4.toChar, "times", 0x00D7.toChar, "LS: MULTIPLICATION SIGN", 1, "times", "cross"), // × MULTIPLICATION SIGN
      new KivChar(0x00D5.toChar, "strongdiamondopen", 0x2989.toChar, "MM: Z NOTATION LEFT BINDING BRACKET", 1, "{", "<|", "strongdiamondopen"), // ⦉ Z NOTATION LEFT BINDING BRACKET
      new KivChar(0x00D6.toChar, "lower", 0x2291.toChar, "M:  SQUARE IMAGE OF OR EQUAL TO", 1, "lower", "sqlseq", "prefix"), // ⊑ SQUARE IMAGE OF OR EQUAL TO
      new KivChar(0x00D7.toChar, "higher", 0x2292.toChar, "M:  SQUARE ORIGINAL OF OR EQUAL TO", 1, "higher", "sqgreq", "postfix"), // ⊒ SQUARE ORIGINAL OF OR EQUAL TO
      new KivChar(0x00D8.toChar, "Xi", 0x039E.toChar, "G:  GREEK CAPITAL LETTER XI", 2, "Xi"), // Ξ GREEK CAPITAL LETTER XI
      new KivChar(0x00D9.toChar, "Psi", 0x03A8.toChar, "G:  GREEK CAPITAL LETTER PSI", 2, "Psi"), // Ψ GREEK CAPITAL LETTER PSI
      new KivChar(0x00DA.toChar, "semequiv", 0x21D4.toChar, "A:  LEFT RIGHT DOUBLE ARROW", 1, "semequiv", "gdw"), // ⇔ LEFT RIGHT DOUBLE ARROW
      new KivChar(0x00DB.toChar, "diamondopen", 0x27E8.toChar, "MM: MATHEMATICAL LEFT ANGLE BRACKET", 1, "diamondopen", "Do", "<"), // ⟨ MATHEMATICAL LEFT ANGLE BRACKET
      new KivChar(0x00DC.toChar, "neq", 0x2260.toChar, "M:  NOT EQUAL TO", 1, "neq", "!="), // ≠ NOT EQUAL TO
      new KivChar(0x00DD.toChar, "diamondclose", 0x27E9.toChar, "MM:  MATHEMATICAL RIGHT ANGLE BRACKET", 1, "diamondclose", "Dc", ">"), // ⟩ MATHEMATICAL RIGHT ANGLE BRACKET
      new KivChar(0x00DE.toChar, "sqless", 0x228F.toChar, "M:  SQUARE IMAGE OF", 1, "sqless"), // ⊏ SQUARE IMAGE OF
      new KivChar(0x00DF.toChar, "sqgreater", 0x2290.toChar, "M:  SQUARE ORIGINAL OF", 1, "sqgreater"), // ⊐ SQUARE ORIGINAL OF
      new KivChar(0x00E0.toChar, "emptyset", 0x2205.toChar, "M:  EMPTY SET", 1, "emptyset"), // ∅ EMPTY SET
      new KivChar(0x00E1.toChar, "alpha", 0x03B1.toChar, "G:  GREEK SMALL LETTER ALPHA", 2, "alpha"), // α GREEK SMALL LETTER ALPHA
      new KivChar(0x00E2.toChar, "beta", 0x03B2.toChar, "G:  GREEK SMALL LETTER BETA", 2, "beta"), // β GREEK SMALL LETTER BETA
      new KivChar(0x00E3.toChar, "chi", 0x03C7.toChar, "G:  GREEK SMALL LETTER CHI", 2, "chi"), // χ GREEK SMALL LETTER CHI
      new KivChar(0x00E4.toChar, "delta", 0x03B4.toChar, "G:  GREEK SMALL LETTER DELTA", 2, "delta"), // δ GREEK SMALL LETTER DELTA
      new KivChar(0x00E5.toChar, "epsilon", 0x03B5.toChar, "G:  GREEK SMALL LETTER EPSILON", 2, "epsilon", "varepsilon"), // ε GREEK SMALL LETTER EPSILON
      new KivChar(0x00E6.toChar, "phi", 0x03C6.toChar, "G:  GREEK SMALL LETTER PHI", 2, "phi"), // φ GREEK SMALL LETTER PHI
      new KivChar(0x00E7.toChar, "gamma", 0x03B3.toChar, "G:  GREEK SMALL LETTER GAMMA", 2, "gamma"), // γ GREEK SMALL LETTER GAMMA
      new KivChar(0x00E8.toChar, "eta", 0x03B7.toChar, "G:  GREEK SMALL LETTER ETA", 2, "eta"), // η GREEK SMALL LETTER ETA
      new KivChar(0x00E9.toChar, "iota", 0x03B9.toChar, "G:  GREEK SMALL LETTER IOTA", 2, "iota"), // ι GREEK SMALL LETTER IOTA
      new KivChar(0x00EA.toChar, "bullet", 0x25CF.toChar, "GS:  BLACK CIRCLE", 2, "bullet", "wnx"), // ● BLACK CIRCLE
      new KivChar(0x00EB.toChar, "kappa", 0x03BA.toChar, "G:  GREEK SMALL LETTER KAPPA", 2, "kappa"), // κ GREEK SMALL LETTER KAPPA
      new KivChar(0x00EC.toChar, "lambda", 0x03BB.toChar, "G:  GREEK SMALL LETTER LAMBDA", 2, "lambda"), // λ GREEK SMALL LETTER LAMBDA
      new KivChar(0x00ED.toChar, "mu", 0x03BC.toChar, "G:  GREEK SMALL LETTER MU", 2, "mu"), // μ GREEK SMALL LETTER MU
      new KivChar(0x00EE.toChar, "nu", 0x03BD.toChar, "G:  GREEK SMALL LETTER NU", 2, "nu"), // ν GREEK SMALL LETTER NU
      new KivChar(0x00EF.toChar, "omega", 0x03C9.toChar, "G:  GREEK SMALL LETTER OMEGA", 2, "omega"), // ω GREEK SMALL LETTER OMEGA
      new KivChar(0x00F0.toChar, "pi", 0x03C0.toChar, "G:  GREEK SMALL LETER PI", 2, "pi"), // π GREEK SMALL LETER PI
      new KivChar(0x00F1.toChar, "theta", 0x03B8.toChar, "G:  GREEK SMALL LETTER THETA", 2, "theta", "vartheta"), // θ GREEK SMALL LETTER THETA
      new KivChar(0x00F2.toChar, "rho", 0x03C1.toChar, "G:  GREEK SMALL LETTER RHO", 2, "rho"), // ρ GREEK SMALL LETTER RHO
      new KivChar(0x00F3.toChar, "sigma", 0x03C3.toChar, "G:  GREEK SMALL LETTER SIGMA", 2, "sigma"), // σ GREEK SMALL LETTER SIGMA
      new KivChar(0x00F4.toChar, "tau", 0x03C4.toChar, "G:  GREEK SMALL LETTER TAU", 2, "tau"), // τ GREEK SMALL LETTER TAU
      new KivChar(0x00F5.toChar, "strongdiamondclose", 0x298A.toChar, "MM: Z NOTATION RIGHT BINDING BRACKET", 1, "}", "|>", "strongdiamondclose"), // ⦊ Z NOTATION RIGHT BINDING BRACKET
      new KivChar(0x00F6.toChar, "lquine", 0x231C.toChar, "MT: TOP LEFT CORNER", 1, "lquine"), // ⌜ TOP LEFT CORNER
      new KivChar(0x00F7.toChar, "rquine", 0x231D.toChar, "MT: TOP RIGHT CORNER", 1, "rquine"), // ⌝ TOP RIGHT CORNER
      new KivChar(0x00F8.toChar, "xi", 0x03BE.toChar, "G:  GREEK SMALL LETTER XI", 2, "xi"), // ξ GREEK SMALL LETTER XI
      new KivChar(0x00F9.toChar, "psi", 0x03C8.toChar, "G:  GREEK SMALL LETTER PSI", 2, "psi"), // ψ GREEK SMALL LETTER PSI
      new KivChar(0x00FA.toChar, "zeta", 0x03B6.toChar, "G:  GREEK SMALL LETTER ZETA", 2, "zeta"), // ζ GREEK SMALL LETTER ZETA
      new KivChar(0x00FB.toChar, "oplus", 0x2295.toChar, "M:  CIRCLED PLUS", 1, "oplus", "o+"), // ⊕ CIRCLED PLUS
      new KivChar(0x00FC.toChar, "ominus", 0x2296.toChar, "M:  CIRCLED MINUS", 1, "ominus", "o-"), // ⊖ CIRCLED MINUS
      new KivChar(0x00FD.toChar, "otimes", 0x2297.toChar, "M:  CIRCLED TIMES", 1, "otimes", "o*"), // ⊗ CIRCLED TIMES
      new KivChar(0x00FE.toChar, "odiv", 0x2298.toChar, "M:  CIRCLED DIVISION SLASH", 1, "odiv", "o/"), // ⊘ CIRCLED DIVISION SLASH
      new KivChar(0x00FF.toChar, "odot", 0x2299.toChar, "M:  CIRCLED DOT OPERATOR", 1, "odot", "o.") // ⊙ CIRCLED DOT OPERATOR
    )

  /**
   * Reverse lookup from Unicode to KIV code, built once when the object is initialised. If two
   * rows shared a Unicode value, the later index would overwrite the earlier one. Only the Unicode
   * values listed in the table are keys. For example, '×' (U+00D7) maps to 0xD4 rather than 0xD7,
   * and 'é' (U+00E9) is not a key at all.
   */
  val unicodeToAsciiTable : HashMap[Char, Char] = {
    val ht = new HashMap[Char, Char]()
    for (i <- 0 to 255) {
      // Every row above is constructed, so this check currently skips nothing. A slot left null
      // would simply have no Unicode key.
      if (fontTable(i) != null)
        ht += ((fontTable(i).unicode) -> (fontTable(i).number))
    }
    ht
  }

  /**
   * Maps each Unicode character to a plain-ASCII spelling. It is built from the same rows with the
   * same null check, so its keys match unicodeToAsciiTable exactly.
   */
  private val unicodeToPureAsciiTable : HashMap[Char, String] = {
    val ht = new HashMap[Char, String]()
    for (i <- 0 to 255) {
      if (fontTable(i) != null) {
        val desc = fontTable(i).latexname
        // A row with no name stands for itself, as a one-character string; for example 'A' becomes
        // "A".
        if (desc == "")
          ht += ((fontTable(i).unicode) -> ("" + fontTable(i).number) )
        else
        // A named row becomes a backslash plus the name; for example '→' becomes "\implies".
        if (desc != "\\")
          ht += ((fontTable(i).unicode) -> ("\\" + desc))
        else
          // The backslash row's name is already a single backslash. Prefixing another one here
          // would produce two backslashes.
          ht += ((fontTable(i).unicode) -> ("" + desc))
      }
    }
    ht
  }
  /**
   * '@' is also an ordinary character that maps to itself. An '@' in converted output therefore
   * does not show whether a conversion failed.
   */
  private  val DEFAULT_CHAR : Char = '@'


  /**
   * Returns the table array itself, not a copy. The two lookup maps were built at initialisation,
   * so later writes into this array are not reflected in them.
   */
  def getKivChars : Array[KivChar] = fontTable
  /**
   * There is no range check: a num outside 0 to 255 throws ArrayIndexOutOfBoundsException.
   */
  def getKivCharObject(num : Int) : KivChar = fontTable(num)

  /**
   * Char is unsigned, so only the upper bound needs checking. A code of 256 or more does not
   * throw. It logs to stderr and returns the Unicode value of row 255.
   */
  def convertToUnicode(c : Char) : Char = if (c < 256) fontTable(c).unicode else
  {
    System.err.println("Character with code " + c.toInt + " in KIV string???")
    fontTable(255).unicode
  }

  /**
   * Produces exactly one output character per input character, so the length is preserved.
   */
  def convertToUnicode(s : String) : String = s.map{c => convertToUnicode(c)}

  /**
   * Byte is signed in Scala. Adding 256 brings -128..-1 back to 128..255; for example, byte -96
   * becomes 160 (0xA0), which maps to '↦'. Without this, b.toChar on a negative byte gives a value
   * of 0xFF80 or above and takes the out-of-range branch.
   */
  def convertToUnicode(s : Array[Byte]) : String =
    s.map{b => convertToUnicode(if (b < 0) (b + 256).toChar else b.toChar)}.mkString

  /**
   * Unlike the Char overload, there is no range check here. A negative value or one of 256 or more
   * throws ArrayIndexOutOfBoundsException.
   */
  def convertToUnicode(i : Int) : Char = fontTable(i).unicode

  /**
   * An empty string gives true. Because both maps share the same keys, true also means
   * convertToPureAscii will not fall back to DEFAULT_CHAR for s.
   */
  def isConvertableToAscii(s : String) : Boolean = s.forall{c => isConvertableToAscii(c)}

  def isConvertableToAscii(c : Char) : Boolean = {
    unicodeToAsciiTable.isDefinedAt(c)
  }

  /**
   * An unmapped character yields DEFAULT_CHAR instead of throwing. The message goes to stdout, not
   * stderr as in convertToUnicode, and it is printed once per failing character.
   */
  def convertToAscii(c : Char) : Char = {

    val ch = unicodeToAsciiTable.get(c)
    if (ch.isEmpty) {
      println("Can NOT convert character '" + c + "' from Unicode to Ascii!\n"
        + "Replacing it by the default character ('" + DEFAULT_CHAR	+ "').")
      DEFAULT_CHAR
    }	else ch.get
  }

  /**
   * Same fallback as convertToAscii(Char), returned as a one-character string, with a message on
   * stdout for each failing character.
   */
  def convertToPureAscii(c : Char) : String = {
    val s = unicodeToPureAsciiTable.get(c)
    if (s.isEmpty) {
      println("Can NOT convert character '" + c + "' from Unicode to pure ASCII!\n"
        + "Replacing it by the default character ('" + DEFAULT_CHAR	+ "').")
      "" + DEFAULT_CHAR
    } else s.get
  }

  /**
    * Returns s itself when no character needs to be replaced.
    */
  def convertToAscii(s : String) : String = {
    // Works on a copy of the characters, so s itself is never modified.
    val ar = s.toCharArray()
    var changed = false
    for (i <- 0 until ar.length) {
      val unicode = ar(i)
      val ascii = convertToAscii(unicode)
      // Characters below 0xA0 map to themselves, so plain ASCII input leaves changed false. An
      // unmapped character becomes '@', which differs from the input and counts as a change.
      if (unicode != ascii) {
        changed = true
        ar(i) = ascii
      }
    }
    if (changed) ar.mkString
    else s
  }

  /**
   * The output can be longer than s, because a named symbol expands to a backslash plus its name.
   * Names are appended with no separator; for example, "a→b" becomes "a\impliesb". A character
   * outside the Basic Multilingual Plane arrives as two surrogate chars, neither of which is a
   * key, so it becomes two '@'.
   */
  def convertToPureAscii(s : String) : String = {
    val sb = new StringBuilder()
    for (i <- 0 until s.length)
      sb.append(convertToPureAscii(s(i)))
    sb.toString()
  }

}

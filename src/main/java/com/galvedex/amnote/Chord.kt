/*
 * Parses a chord name into a root, a type and an optional slash bass, turns it into six-string
 * guitar fingerings, names chords from a fingering, and transposes. The constructor runs
 * initChord, which normalizes flat and H spellings through getSynonym and fills rootNote, type,
 * actualType, bassNote and indexTone; getAllPatterns then reads those fields. Fingerings come from
 * the companion object: getChordNotes yields note names, calculateNotePositions maps them to
 * (string, fret) pairs from a precomputed 6×13 table, generateAllPositions tries combinations of
 * one candidate per string, and isChordPlayable prunes them. The reverse path,
 * getChordNameFromFingering, compares sorted semitone intervals against the same chordTypes table.
 */
package com.galvedex.amnote

/**
 * Holds chord text such as "Bbm7/F". Every parsed field is derived from chordString, so a change
 * to chordString must be followed by initChord or by the matching field updates that changeTone
 * makes.
 */
class Chord(private val text: String) {
  /**
   * Type suffix after the root as written, e.g. "m7" for "A#m7"; empty for a bare root.
   */
  private var type: String? = null
  /**
   * Key used for chordTypes lookups.
   */
  private var actualType: String? = null
  private var rootNote: String? = null
  /**
   * Slash bass note, always one of the twelve names in notes or null; initChord drops an unknown
   * bass.
   */
  private var bassNote: String? = null
  /**
   * Synonym-normalized chord without the slash part; rootNote and type are read from its text.
   */
  private var chord: Chord? = null
  /**
   * Semitone index of rootNote in notes (C = 0 … B = 11); getChordNotes adds the intervals to it.
   */
  private var indexTone = 0
  var chordsReplace: MutableMap<Chord, Pattern> = mutableMapOf()
  /**
   * Mutable copy of text; changeTone and removeDots rewrite it, and toString returns it.
   */
  private var chordString = text

  companion object {
    /**
     * Sharp spellings only. A note's list index is its semitone distance above C, and all
     * arithmetic below works modulo 12 on these indexes.
     */
    private val notes =
      arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B").toList() // Заметки

    /**
     * Index 0 is the low E string; strings 0-2 are the ones treated as bass strings.
     */
    private val guitarTuning = listOf("E", "A", "D", "G", "B", "E")

    /**
     * Row is the string index and column the fret 0-12; the init block below fills it.
     */
    private var stringFretToNote: Array<Array<String>> =
      Array(6) { Array(13) { "" } } // Храним заметки для ладов 0-12

    /**
     * Companion properties initialize in declaration order, so this block must stay after notes
     * and guitarTuning, which getNoteAtFret reads.
     */
    init {
      // Инициализация информации о заметках
      for (string in 0..5) {
        for (fret in 0..12) {
          // Example: string 1 (A, index 9) at fret 3 gives (9 + 3) % 12 = 0, so C.
          stringFretToNote[string][fret] = getNoteAtFret(guitarTuning[string], fret)
        }
      }
    }

    /**
     * Keys are matched case-sensitively before any uppercasing, so only these exact spellings are
     * converted.
     */
    private val chordSynonyms: Map<String, String> = mapOf(
      "Db" to "C#",
      "Eb" to "D#",
      "Gb" to "F#",
      "Ab" to "G#",
      "Bb" to "A#",
      "H" to "B"
    )

    /**
     * Semitone offsets from the root. getChordNotes reduces them modulo 12, so 14 becomes the
     * second. Reverse lookup compares against a sorted list of distinct values 0-11, so entries
     * holding 12 or more or a repeated value are only used for forward generation. When two
     * entries share a list ("5" and "majno3", "sus4" and "sus"), the one earlier in map order
     * names the chord.
     */
    private val chordTypes: Map<String, List<Int>> = mapOf(
      "maj" to listOf(0, 4, 7),
      "m" to listOf(0, 3, 7),
      "dim" to listOf(0, 3, 6),
      "aug" to listOf(0, 4, 8),
      "5" to listOf(0, 7),

      "7" to listOf(0, 4, 7, 10),
      "maj7" to listOf(0, 4, 7, 11),
      "m7" to listOf(0, 3, 7, 10),
      "mmaj7" to listOf(0, 3, 7, 11),
      "dim7" to listOf(0, 3, 6, 9),
      "m7b5" to listOf(0, 3, 6, 10),

      "sus2" to listOf(0, 2, 7),
      "sus4" to listOf(0, 5, 7),
      "sus" to listOf(0, 5, 7),
      "7sus4" to listOf(0, 5, 7, 10),
      "7sus" to listOf(0, 5, 7, 10),
      "sus2sus4" to listOf(0, 2, 5, 7),

      "9" to listOf(0, 4, 7, 10, 14),
      "maj9" to listOf(0, 4, 7, 11, 14),
      "min9" to listOf(0, 3, 7, 10, 14),
      "add2" to listOf(0, 2, 4, 7),
      "add9" to listOf(0, 4, 7, 14),
      "add11" to listOf(0, 4, 7, 17),
      "6" to listOf(0, 4, 7, 9),
      "m6" to listOf(0, 3, 7, 9),

      "13" to listOf(0, 4, 7, 10, 14, 21),
      "maj13" to listOf(0, 4, 7, 11, 14, 21),
      "7b9" to listOf(0, 4, 7, 10, 13),
      "7#9" to listOf(0, 4, 7, 10, 15),
      "7b5" to listOf(0, 4, 6, 10),
      "7#5" to listOf(0, 4, 8, 10),
      "7#11" to listOf(0, 4, 7, 10, 18),
      "maj7#11" to listOf(0, 4, 7, 11, 18),
      "m7#5" to listOf(0, 3, 8, 10),
      "7b13" to listOf(0, 4, 7, 10, 20),
      "7#5b9" to listOf(0, 4, 8, 10, 13),
      "mmaj9" to listOf(0, 3, 7, 11, 14),
      "maj7add9" to listOf(0, 4, 7, 11, 14),
      "69" to listOf(0, 4, 7, 9, 14),
      "majno3" to listOf(0, 7),
      "mno3" to listOf(0, 6),
      "7no3" to listOf(0, 7, 10),
      "7b5#9" to listOf(0, 4, 6, 10, 15),
      "13#11" to listOf(0, 4, 7, 10, 14, 18, 21),
      "majdup5" to listOf(0, 4, 7, 7),
      "mdup5" to listOf(0, 3, 7, 7)
    )

    /**
     * Поиск всех возможных позиций аккорда без пропущенных струн
     * @param chordNotes список нот в аккорде
     * @param bassNote бас, который должен звучать на одной из трёх нижних струн
     * @return список всех валидных позиций аккорда
     */
    private fun generateChordPositions(chordNotes: List<String>, bassNote: String?): List<List<String>> {

      // Collects shapes from every bass position. The filters below run over this whole list,
      // including shapes kept in earlier iterations.
      val validPositions = mutableListOf<List<String>>()

      // Вычисляем все возможные позиции каждой ноты
      val notePositions = calculateNotePositions(chordNotes)

      // Если бас указан, фильтруем позиции так, чтобы бас был на 1-3 струнах
      if (bassNote != null) {
        // One position on each of strings 0-2, so the loop runs three times.
        val bassPositions = calculateBassPositions(bassNote)
        // Для каждой позиции баса находим возможные варианты
        bassPositions.forEach { (bassString, bassFret) ->
          // Создаем копию позиций для распределения остальных нот
          val remainingPositions = notePositions.toMutableMap()

          // Заменяем позицию баса на этой струне (или добавляем, если её нет)
          val bassList = remainingPositions[bassNote]?.toMutableList() ?: mutableListOf()
          // If the bass is a chord note, this finds its lower fret on that string, which equals
          // bassFret, so the entry is replaced by itself. If the bass is not a chord note, the
          // list starts empty and the bass becomes an extra required note with this single
          // position.
          val bassIndex = bassList.indexOfFirst { it.first == bassString }
          if (bassIndex != -1) {
            bassList[bassIndex] = Pair(bassString, bassFret)
          } else {
            bassList.add(Pair(bassString, bassFret))
          }
          remainingPositions[bassNote] = bassList

          // Each call adds at most eleven shapes for this bass position.
          generateAllPositions(validPositions, remainingPositions)
          // Keeps only shapes where one of strings 0-2 holds a bass fret. The stored symbol is
          // compared with the symbol of the fret, so fret 10 is "a".
          validPositions.removeIf { chord ->
            !bassPositions.any { (string, fret) ->
              string in 0..2 && chord.size > string && chord[string] == Pattern.convertFretToSymbol(fret)
            }
          }
        }
      }
      // Если бас не указан, ищем все возможные позиции без учета баса
      else {
        generateAllPositions(validPositions, notePositions)
      }

      // Every shape stored by generateAllPositions has at least one fretted string, so
      // isChordPlayable always finds a minimum here.
      validPositions.removeIf { chord -> !isChordPlayable(chord) }
      return validPositions
    }

    private fun generateAllPositions(
      validPositions: MutableList<List<String>>,
      remainingPositions: Map<String, List<Pair<Int, Int>>>
    ) {
      // Every key is a required note: a shape is kept only if all of them sound.
      val allNotes = remainingPositions.keys.toList()

      // Предвычисляем все возможные позиции для каждой струны
      val stringPositions = Array(6) { mutableListOf<Pair<Int, String>>() }
      // For each string, lists (fret, note) candidates in allNotes order, with frets ascending.
      for (string in 0..5) {
        for (note in allNotes) {
          val positions = remainingPositions[note] ?: emptyList()
          for ((ps, fret) in positions) {
            if (ps == string) {
              stringPositions[string].add(Pair(fret, note))
            }
          }
        }
      }

      // Counts stored shapes and drives the early stop below.
      var count = 0
      val uniqueChords = LinkedHashSet<List<String>>()  // Set для исключения дубликатов с сохранением порядка

      // Six nested loops each pick one candidate for their string, so a shape is only built when
      // every string has a candidate, and each built shape sets all six strings. The search cost
      // is the product of the six candidate counts.
      for ((firstFret, firstNote) in stringPositions[0]) {
        val chord = ArrayList<String>(6).apply { repeat(6) { add("x") } }
        chord[0] = Pattern.convertFretToSymbol(firstFret)

        for ((secondFret, secondNote) in stringPositions[1]) {
          chord[1] = Pattern.convertFretToSymbol(secondFret)

          for ((thirdFret, thirdNote) in stringPositions[2]) {
            chord[2] = Pattern.convertFretToSymbol(thirdFret)

            for ((fourthFret, fourthNote) in stringPositions[3]) {
              chord[3] = Pattern.convertFretToSymbol(fourthFret)

              for ((fifthFret, fifthNote) in stringPositions[4]) {
                chord[4] = Pattern.convertFretToSymbol(fifthFret)

                for ((sixthFret, sixthNote) in stringPositions[5]) {
                  chord[5] = Pattern.convertFretToSymbol(sixthFret)

                  // Проверка на допустимость аккорда с потенциальной возможностью досрочного выхода
                  var lastMuted = -1
                  var hasGap = false
                  // For each string, holds the notes its chosen fret produces according to
                  // stringPositions; the list is empty for a muted string.
                  val notesPerString = mutableListOf<List<String>>()
                  for ((index, s) in chord.withIndex()) {
                    if (s != "x") {
                      val fret = Pattern.convertSymbolToFret(s)
                      notesPerString.add(
                        stringPositions[index].filter { it.first == fret }
                          .filter { it.second != "x" }.map { it.second }
                      )
                    } else {
                      // Между заглушёнными струнами не должно быть звучащих
                      if (lastMuted >= 0 && index - lastMuted > 1) {
                        hasGap = true
                        break
                      }
                      notesPerString.add(emptyList())
                      lastMuted = index
                    }
                  }
                  if (hasGap) continue
                  val noteSet = notesPerString.flatten().toSet()

                  // Example: for C major (C, E, G), a shape that sounds only C and E is rejected.
                  if (noteSet.containsAll(allNotes)) {
                    // Вычисление удержания
                    val frets = chord.map {
                      when (it) {
                        "x", "0" -> null
                        else -> Pattern.convertSymbolToFret(it)
                      }
                    }.filterNotNull()

                    if (frets.isNotEmpty()) {
                      val minFret = frets.minOrNull()!!
                      val maxFret = frets.maxOrNull()!!

                      // Учитываем максимальную дистанцию для аккордов
                      if ((maxFret - minFret) <= 3) {
                        uniqueChords.add(ArrayList(chord))
                        count++

                        if (count > 10) {
                          validPositions.addAll(uniqueChords)
                          return
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }

      // Добавление найденных аккордов в основную коллекцию
      validPositions.addAll(uniqueChords)
    }

    /**
     * Вычисление всех возможных позиций для каждой заметки
     */
    private fun calculateNotePositions(notes: List<String>): Map<String, List<Pair<Int, Int>>> {
      // Each note gets every (string, fret) where the table matches. A note found at fret 0 is
      // found again at fret 12, e.g. E on string 0 at frets 0 and 12.
      val positions = mutableMapOf<String, List<Pair<Int, Int>>>()

      for (note in notes) {
        val notePositions = mutableListOf<Pair<Int, Int>>()
        for (string in 0..5) {
          for (fret in 0..12) {
            if (stringFretToNote[string][fret] == note) {
              notePositions.add(Pair(string, fret))
            }
          }
        }
        positions[note] = notePositions
      }

      return positions
    }

    /**
     * Вычисление возможных позиций для баса (строки 1-3)
     */
    private fun calculateBassPositions(bassNote: String): List<Pair<Int, Int>> {
      val positions = mutableListOf<Pair<Int, Int>>()

      // Проверяем только струны 1-3
      for (string in 0..2) {
        val openNote = guitarTuning[string]
        // Example for bass G (7): string 0, E (4), gives (7 - 4 + 12) % 12 = 3; string 1, A (9),
        // gives 10; string 2, D (2), gives 5.
        val fret = (notes.indexOf(bassNote) - notes.indexOf(openNote) + 12) % 12
        // The modulo keeps fret within 0-11, so this holds for every string and the octave at fret
        // 12 is never offered.
        if (fret <= 12) {
          positions.add(Pair(string, fret))
        }
      }

      return positions
    }

    /**
     * Получение ноты на заданном ладу
     */
    private fun getNoteAtFret(openString: String, fret: Int): String {
      // Wraps past B: E (4) at fret 10 gives 14 % 12 = 2, which is D.
      return notes[(notes.indexOf(openString) + fret) % 12]
    }

    /**
     * Проверка реалистичности аккорда для игры
     */
    private fun isChordPlayable(chord: List<String>): Boolean {
      // Конвертируем все значения, кроме пропусков (x) и открытых струн (0), в номера ладов
      val fretValues = chord.map {
        when (it) {
          "x", "0" -> null  // Пропускаем пропуски и открытые струны
          else -> Pattern.convertSymbolToFret(it)  // Преобразуем остальное в номер лада
        }
      }.filterNotNull()  // Убираем null

      // Throws if every string is open or muted; callers here only pass shapes with a fretted
      // string.
      val minFret = fretValues.minOrNull()!!

      // Количество прижатых ладов, отличных от минимального
      val fingersNeeded = fretValues.count { it != minFret }

      return fingersNeeded < 4
    }

    /**
     * Поиск имени аккорда, подходящего под заданные аппликатуры
     */
    fun getChordNameFromFingering(fingering: Pattern): Set<String> {
      // The first pass names the fingering as it stands, with no bass.
      val chordNames = mutableSetOf<String>()
      getChordNameFromFingeringArray(chordNames, fingering, "")
      // Первая прижатая струна среди трёх нижних считается басом
      for (usedString in 0..2) {
        val fret = fingering.convertSymbolToFret(usedString)
        if (fret < 1) continue
        val bassNote = getNoteAtFret(guitarTuning[usedString], fret)
        // Поиск альтернативных позиций (вниз и вверх по ладам)
        val alternativeFrets = (fret - 1 downTo 0) + (fret + 1..minOf(12, fret + 3))
        for (altFret in alternativeFrets) {
          // Создаем новый аккорд с измененным ладом
          val newFingering = Pattern(
            fingering.replaceRange(
              usedString..usedString, Pattern.convertFretToSymbol(altFret).toString()
            ).toString()
          )
          // The moved string's new note joins the chord while the original note is passed as bass.
          // Names from this call therefore take the form "chord/bass", and a name whose root
          // equals the bass is never added.
          getChordNameFromFingeringArray(chordNames, newFingering, bassNote)
        }
        break
      }
      return chordNames
    }

    /**
     * Поиск имени аккорда, подходящего под заданные аппликатуры
     */
    private fun getChordNameFromFingeringArray(
      resultList: MutableSet<String>,
      fingering: Pattern,
      bassNote: String
    ): MutableSet<String> {
      // Distinct sounding note names, taken string by string from the low string; 'x' strings
      // contribute nothing.
      val baseNotes = fingering.withIndex().mapNotNull { (index, char) ->
        if (char == 'x') null
        else {
          val fretNumber = Pattern.convertSymbolToFret(char.toString())
          val openNote = guitarTuning[index]
          val openIndex = notes.indexOf(openNote)
          notes[(openIndex + fretNumber) % notes.size]
        }
      }.distinct()

      if (baseNotes.isEmpty()) return resultList

      // Each sounding note is tried as the root, so one fingering can yield several names.
      for (baseNote in baseNotes) {
        // Example with sounding notes C, E, G: root C gives [0, 4, 7], found as "maj" and named
        // "C"; root E gives [0, 3, 8] and root G gives [0, 5, 9], and neither is in chordTypes.
        val intervals = baseNotes.map { note ->
          ((notes.indexOf(note) - notes.indexOf(baseNote)) + 12) % 12
        }.sorted()

        // Only an exact match of the whole interval list counts; the "maj" key is left out of the
        // name.
        var chordName = chordTypes.entries.find { it.value == intervals }?.key?.let { type ->
          if (type == "maj") baseNote else baseNote + type
        }

        if (chordName == null) {
          chordName = ""
        }

        if (chordName != "") {
          // With a bass given, a name whose root equals the bass is not added at all.
          if (bassNote != "") {
            if (bassNote != baseNote)
              resultList.add("$chordName/$bassNote")
          } else
            resultList.add(chordName)
        }
      }
      return resultList
    }
  }

  init {
    initChord()
  }

  /**
   * Only assigns fields and does not clear them first.
   */
  fun initChord() {
    if (isValid()) {
      // chord is a separate Chord whose own constructor runs initChord again. getSynonym returns
      // this when no spelling changes, which ends the nesting.
      chord = getSynonym()
      val indexSlash = chordString.indexOf('/')
      // The slash needs text on both sides; for "C/" or "/E" the whole string stays the chord.
      if (indexSlash > 0 && indexSlash < chordString.length - 1) {
        // Example: "Ebm/Bb" gives the bass "A#".
        bassNote = chordString.substring(indexSlash + 1).let { chordSynonyms[it] ?: it }.uppercase()
        // An unknown bass such as "C/X" is discarded and the chord keeps the full text. The type
        // then becomes "/X", which has no chordTypes entry, so getAllPatterns returns an empty
        // list.
        if (bassNote != "" && notes.indexOf(bassNote) > -1) {
          // The part before the first slash is parsed on its own, e.g. "Ebm/Bb" gives the chord
          // "D#m".
          chord = Chord(chordString.substring(0, indexSlash)).getSynonym()
        } else bassNote = null
      }
      if (chord?.isValid() == true) {
        val chordValue = chord.toString()
        // After getSynonym, listed flat roots appear as sharps, so only '#' is checked as a second
        // character.
        rootNote = (if (chordValue.length >= 2 && chordValue[1] == '#') {
          chordValue.substring(0, 2)
        } else {
          chordValue.substring(0, 1)
        }).uppercase()
        type = chordValue.drop(rootNote?.length ?: 0)
        // Both non-empty branches keep type unchanged, so only a bare root changes, to "maj".
        actualType = if (type?.startsWith("maj7") == true) type else if (type == "") "maj" else type
        // Example: root "A#" gives 10.
        indexTone = rootNote?.let { notes.indexOf(it) } ?: -1
      }
    }
  }

  fun getAllPatterns(): List<Pattern> {
    try {
      // Null when actualType is not a chordTypes key, e.g. for an unparsed text or an unlisted
      // suffix.
      val chordNotes = getChordNotes() ?: return emptyList()
      val allPositions = generateChordPositions(chordNotes, bassNote)

      // Different bass positions can produce the same shape, so duplicates are removed before
      // sorting.
      val uniquePositions = allPositions.toSet().toList()
      // Сортировка: сначала без заглушённых струн, затем по числу открытых струн и по минимальному ладу
      val sortedPositions = uniquePositions.sortedWith(
        compareByDescending<List<String>> {
          !it.contains("x")
        }.thenByDescending {
          if (!it.contains("x")) it.count { fret -> fret == "0" } else 0
        }.thenBy { position ->
          position.filter { it != "x" && it != "0" }
            .map { Pattern.convertSymbolToFret(it) }.minOrNull() ?: 0
        }
      )

      // Sort example: among full six-string shapes, one with two open strings comes before one
      // with none, and between otherwise equal shapes a lowest fret of 1 comes before 3.
      val allPatternsList = mutableListOf<Pattern>()
      // Cached patterns for this exact chord text come first, ahead of any generated ones.
      val patterns = Pattern.getChordCache(chordString)
      if (patterns?.isNotEmpty() == true)
        allPatternsList.addAll(patterns)

      // At most ten generated shapes are considered, taken before duplicates and cached patterns
      // are removed, so fewer than ten may be added.
      val uniqueChordStrings = sortedPositions.map { Pattern(it.joinToString("")) }
        .take(10).distinct().filter { !allPatternsList.contains(it) }

      allPatternsList.addAll(uniqueChordStrings)

      return allPatternsList
    } catch (e: IllegalArgumentException) {
      println("Ошибка в названии аккорда '${chordString}': ${e.message}")
    } catch (e: Exception) {
      println("Произошла непредвиденная ошибка: ${e::class.simpleName}: ${e.message}")
    }
    return emptyList()
  }

  /**
   * Example: D (indexTone 2) with type "7" gives D, F#, A, C; for "9", the offset 14 wraps to E.
   */
  private fun getChordNotes(): List<String>? =
    chordTypes[actualType]?.map { interval -> notes[(indexTone + interval) % 12] }

  fun parseChordPattern(): ChordPattern {
    // Text before the last space is read as a pattern, and the last word as a chord name.
    val lastSpaceIndex = chordString.lastIndexOf(" ")
    // Without a space, the whole text is a pattern if Pattern accepts it, otherwise a chord.
    if (lastSpaceIndex == -1) {
      val onlyPattern = Pattern(chordString)
      return if (onlyPattern.isValid())
        ChordPattern(null, onlyPattern)
      else
        ChordPattern(Chord(chordString), null)
    }
    val patternPart = chordString.substring(0, lastSpaceIndex)
    val pattern = Pattern(patternPart)
    val chordPart = chordString.substring(lastSpaceIndex + 1)
    val chordObj = Chord(chordPart)

    return ChordPattern(chordObj, pattern)
  }

  fun getSynonym(): Chord {
    // "H" and "h" are replaced anywhere in the string. After that, either the whole text or its
    // first two characters are swapped, e.g. "Bbm7" becomes "A#m7". A bare "Bb" uses the
    // whole-text match, and "Hm" with no synonym becomes "Bm".
    val normalizedChord = chordString.replace("H", "B", ignoreCase = true)
    return if (chordSynonyms.containsKey(normalizedChord))
      // Each returned Chord is newly built and parses itself through initChord.
      Chord(chordSynonyms[normalizedChord]!!)
    else if ((normalizedChord.length >= 3) && (chordSynonyms.containsKey(
        normalizedChord.substring(0, 2)
      ))
    )
      Chord(
        chordSynonyms[normalizedChord.substring(0, 2)] + normalizedChord.substring(
          2
        )
      )
    else if (normalizedChord != chordString)
      Chord(normalizedChord)
    else
      this
  }

  fun changeTone(offset: Int) {
    // A zero offset or an invalid chord leaves everything unchanged.
    if ((offset == 0) || !isValid()) return
    // mod keeps the result in 0-11 for negative offsets too: C (0) with -3 gives A (9), and A#
    // (10) with 3 gives C# (1).
    indexTone = (indexTone + offset).mod(12)
    rootNote = notes.getOrNull(indexTone)
    if (bassNote != null) {
      val bassNoteIndex = notes.indexOf(bassNote)
      // The bass moves by the same offset, keeping its interval to the root.
      bassNote = notes.getOrNull((bassNoteIndex + offset).mod(12))
    }
    // type and actualType are kept, and getChordNotes reads indexTone, so patterns are generated
    // in the new key. The new chordString also changes the cache key used by getAllPatterns.
    chordString = toChord()
  }

  fun toChord(): String {
    // Example: root "C#", type "m7" and bass "G#" give "C#m7/G#".
    return rootNote + (type ?: "") + (if (bassNote != null) "/" + bassNote else "")
  }

  // Метод для проверки валидности аккорда
  fun isValid(): Boolean = (chordString.take(1).replace("H", "B") in notes) && (chordString.matches(Regex("^[A-H][#b]?.*$")))

  /**
   * Reflects changeTone and removeDots, not the constructor text.
   */
  override fun toString(): String = chordString

  fun removeDots() {
    val indexDot = chordString.indexOf(".")
    // A dot at index 0 is ignored: "Am7.2" becomes "Am7", but ".Am" stays as it is.
    if ((indexDot > 0)) {
      chordString = chordString.substring(0, indexDot)
      // Reparses so the fields match the shortened text.
      initChord()
    }
  }
}

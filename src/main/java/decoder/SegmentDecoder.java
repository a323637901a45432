/*
 * Decodes a bit stream into text block by block in three encodations: numeric, alphanumeric and
 * ISO/IEC 646. The current mode and position live in the shared BitReader. decode calls
 * decodeSegment repeatedly, passes each segment's text to PlugInNotifier.parseFields, and carries
 * any leftover digit into the next segment as its prefix. decodeSegment switches modes on bit
 * patterns: three zero bits select numeric, a five-bit 0,0,1,0,0 pattern toggles between
 * alphanumeric and ISO, and four zero bits move from numeric to alphanumeric. It stops when a
 * block reports it is finished or when the position stops moving.
 */
package decoder;

import barcode.FieldParseException;
import barcode.InvalidVersionException;
import bits.BitSource;

final class SegmentDecoder {
  /**
   * Text of the segment being decoded; it is cleared and refilled on each decodeSegment call, so
   * its content is valid only until the next call.
   */
  private final StringBuilder resultItem = new StringBuilder();
  /**
   * Keeps position and encodation mode; decodeSegment resets the position but not the mode, so
   * each segment starts in whatever mode the previous one left.
   */
  private final BitReader bitReader = new BitReader();
  private final BitSource bitSource;

  SegmentDecoder(BitSource bitSource) {
    this.bitSource = bitSource;
  }

  /**
   * Appends each segment's parsed fields to result and returns the whole string once a segment
   * ends where it started. A leftover digit becomes the next segment's prefix; for example, a
   * remaining value 7 is passed on as "7".
   */
  final String decode(StringBuilder result, int currentCursor) throws InvalidVersionException, FieldParseException {
    String title = null;
    Notification radio;
    do {
      radio = decodeSegment(currentCursor, title);
      String left = PlugInNotifier.parseFields(radio.getNewString());
      if (left != null) {
        result.append(left);
      }

      title = radio.isRemaining() ? String.valueOf(radio.getRemainingValue()) : null;
      // No progress means the stream is exhausted or stuck, and this is the only exit from the
      // loop.
      if (currentCursor == radio.getNewPosition()) {
        return result.toString();
      }
      currentCursor = radio.getNewPosition();
    } while (true);
  }

  /**
   * True only when three bits exist from position and all of them are zero; with fewer than three
   * bits left it returns false.
   */
  private boolean hasThreeZeroBits(final int position) {
    int end = position + 3;
    if (end > bitSource.getSize()) {
      return false;
    }

    for(int i = position; i < end; ++i) {
      if (bitSource.get(i)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks the five-bit pattern 0,0,1,0,0, skipping bits past the end, so a tail such as 0,0 or
   * 0,0,1 still matches; with no bit left at all it returns false.
   */
  private boolean isBinaryPattern(final int position) {
    if (position + 1 > bitSource.getSize()) {
      return false;
    }

    for(int i = 0; i < 5; ++i) {
      int val = i + position;
      if (val >= bitSource.getSize()) {
        break;
      }

      if (i == 2) {
        if (!bitSource.get(position + 2)) {
          return false;
        }
      } else if (bitSource.get(val)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Decodes from start until a block finishes or no block moves the position, and returns the end
   * position, the text and any leftover digit. When prefix is not null, the text begins with it.
   */
  final Notification decodeSegment(final int start, final String prefix) throws InvalidVersionException {
    this.resultItem.setLength(0);
    if (prefix != null) {
      this.resultItem.append(prefix);
    }

    this.bitReader.setPosition(start);
    boolean positionChanged;
    boolean decoded;
    PriorityTask left;
    // Each pass runs one block in the current mode; a block that only switches mode returns an
    // unfinished task, and the loop tries again from the new position.
    do {
      int oldPosition = this.bitReader.getPosition();
      positionChanged = true;
      if (this.bitReader.isAlpha()) {
        // alphanumeric block: 5 or 6 bits per character
        while (true) {
          int position = this.bitReader.getPosition();
          boolean stillAlpha = false;
          // A character is present when a 5-bit value is 5–15 or a 6-bit value is 16–62; any other
          // value, or too few bits, ends the block.
          if (position + 5 <= this.bitSource.getSize()) {
            int value = readBitsAt(position, 5);
            if (value >= 5 && value < 16) {
              stillAlpha = true;
            } else if (position + 6 <= this.bitSource.getSize()) {
              value = readBitsAt(position, 6);
              stillAlpha = value >= 16 && value < 63;
            }
          }

          if (!stillAlpha) {
            // Three zero bits switch to numeric after skipping them; the 0,0,1,0,0 pattern
            // switches to ISO/IEC 646, skipping five bits, or jumping to the end when five or
            // fewer remain.
            if (this.hasThreeZeroBits(this.bitReader.getPosition())) {
              this.bitReader.incrementPosition(3);
              this.bitReader.setNumeric();
            } else if (this.isBinaryPattern(this.bitReader.getPosition())) {
              if (this.bitReader.getPosition() + 5 < this.bitSource.getSize()) {
                this.bitReader.incrementPosition(5);
              } else {
                this.bitReader.setPosition(this.bitSource.getSize());
              }

              this.bitReader.setIsoIec646();
            }

            left = new PriorityTask();
            break;
          }

          int current = this.bitReader.getPosition();
          int value = this.readBitsAt(current, 5);
          CharStep step;
          if (value == 15) {
            step = new CharStep(current + 5, '$');
          } else if (value >= 5 && value < 15) {
            // 5-bit values 5 to 14 become the digits 0 to 9, so 7 gives char 50, which is '2'; 15
            // gives '$'.
            step = new CharStep(current + 5, (char) (value + 48 - 5));
          } else {
            value = this.readBitsAt(current, 6);
            // 6-bit values 32 to 57 map to char codes 65 to 90 by adding 33; values 58–62 use the
            // table below, and any other value throws IllegalStateException.
            if (value >= 32 && value < 58) {
              step = new CharStep(current + 6, (char) (value + 33));
            } else {
              int c;
              switch (value) {
              case 58:
                c = 42;
                break;
              case 59:
                c = 44;
                break;
              case 60:
                c = 45;
                break;
              case 61:
                c = 46;
                break;
              case 62:
                c = 47;
                break;
              default:
                throw new IllegalStateException("Decoding invalid alphanumeric value: " + value);
              }

              step = new CharStep(current + 6, (char) c);
            }
          }

          this.bitReader.setPosition(step.getNewPosition());
          // An FNC1 step ends the segment with the text so far, leaving the position just past
          // that character.
          if (step.isFnc1()) {
            left = new PriorityTask(new Notification(this.bitReader.getPosition(), this.resultItem.toString()), true);
            break;
          }

          this.resultItem.append(step.getValue());
        }
      } else if (this.bitReader.isIsoIec646()) {
        // ISO/IEC 646 block: 5, 7 or 8 bits per character
        while (true) {
          int position = this.bitReader.getPosition();
          boolean stillIso = false;
          // Same presence test as the alphanumeric block, but over 5-, 7- and 8-bit ranges: 5–15,
          // 64–115 and 232–252.
          if (position + 5 <= this.bitSource.getSize()) {
            int value = readBitsAt(position, 5);
            if (value >= 5 && value < 16) {
              stillIso = true;
            } else if (position + 7 <= this.bitSource.getSize()) {
              value = readBitsAt(position, 7);
              if (value >= 64 && value < 116) {
                stillIso = true;
              } else if (position + 8 <= this.bitSource.getSize()) {
                value = readBitsAt(position, 8);
                stillIso = value >= 232 && value < 253;
              }
            }
          }

          if (!stillIso) {
            // These switches mirror the alphanumeric ones, except that the 0,0,1,0,0 pattern
            // returns to alphanumeric.
            if (this.hasThreeZeroBits(this.bitReader.getPosition())) {
              this.bitReader.incrementPosition(3);
              this.bitReader.setNumeric();
            } else if (this.isBinaryPattern(this.bitReader.getPosition())) {
              if (this.bitReader.getPosition() + 5 < this.bitSource.getSize()) {
                this.bitReader.incrementPosition(5);
              } else {
                this.bitReader.setPosition(this.bitSource.getSize());
              }

              this.bitReader.setAlpha();
            }

            left = new PriorityTask();
            break;
          }

          int current = this.bitReader.getPosition();
          int value = this.readBitsAt(current, 5);
          CharStep step;
          if (value == 15) {
            step = new CharStep(current + 5, '$');
          } else if (value >= 5 && value < 15) {
            step = new CharStep(current + 5, (char) (value + 48 - 5));
          } else {
            value = this.readBitsAt(current, 7);
            // 7-bit values 64–89 add 1 (codes 65–90) and 90–115 add 7 (codes 97–122); 8-bit values
            // 232–252 go through the table, and any other value throws InvalidVersionException.
            if (value >= 64 && value < 90) {
              step = new CharStep(current + 7, (char) (value + 1));
            } else if (value >= 90 && value < 116) {
              step = new CharStep(current + 7, (char) (value + 7));
            } else {
              int c;
              switch (this.readBitsAt(current, 8)) {
              case 232:
                c = 33;
                break;
              case 233:
                c = 34;
                break;
              case 234:
                c = 37;
                break;
              case 235:
                c = 38;
                break;
              case 236:
                c = 39;
                break;
              case 237:
                c = 40;
                break;
              case 238:
                c = 41;
                break;
              case 239:
                c = 42;
                break;
              case 240:
                c = 43;
                break;
              case 241:
                c = 44;
                break;
              case 242:
                c = 45;
                break;
              case 243:
                c = 46;
                break;
              case 244:
                c = 47;
                break;
              case 245:
                c = 58;
                break;
              case 246:
                c = 59;
                break;
              case 247:
                c = 60;
                break;
              case 248:
                c = 61;
                break;
              case 249:
                c = 62;
                break;
              case 250:
                c = 63;
                break;
              case 251:
                c = 95;
                break;
              case 252:
                c = 32;
                break;
              default:
                throw InvalidVersionException.getInstance();
              }

              step = new CharStep(current + 8, (char) c);
            }
          }

          this.bitReader.setPosition(step.getNewPosition());
          if (step.isFnc1()) {
            left = new PriorityTask(new Notification(this.bitReader.getPosition(), this.resultItem.toString()), true);
            break;
          }

          this.resultItem.append(step.getValue());
        }
      } else {
        // numeric block: two digits per 7 bits
        while (true) {
          int position = this.bitReader.getPosition();
          boolean numeric;
          // With seven bits left, the block is numeric unless its first four bits are all zero;
          // with fewer bits, it is numeric whenever at least four remain.
          if (position + 7 <= this.bitSource.getSize()) {
            int i = position;
            while (i < position + 3 && !this.bitSource.get(i)) {
              ++i;
            }

            numeric = i < position + 3 || this.bitSource.get(position + 3);
          } else {
            numeric = position + 4 <= this.bitSource.getSize();
          }

          if (numeric) {
            int current = this.bitReader.getPosition();
            SegmentStep step;
            // A short tail holds one 4-bit value: 0 yields the digits 10 and 10, any other value v
            // yields v−1 and 10, and the position jumps to the end.
            if (current + 7 > this.bitSource.getSize()) {
              int value = this.readBitsAt(current, 4);
              if (value == 0) {
                step = new SegmentStep(this.bitSource.getSize(), 10, 10);
              } else {
                step = new SegmentStep(this.bitSource.getSize(), value - 1, 10);
              }
            } else {
              // A full 7-bit group minus 8 packs two base-11 digits: raw 100 gives 92, which
              // splits into the digits 8 and 4.
              int value = this.readBitsAt(current, 7) - 8;
              step = new SegmentStep(current + 7, value / 11, value % 11);
            }

            this.bitReader.setPosition(step.getNewPosition());
            // When the first digit is FNC1, the second is handed back as a leftover unless it is
            // FNC1 too; decode then prefixes that leftover to the next segment.
            if (step.isFirstDigitFnc1()) {
              Notification info = step.isSecondDigitFnc1()
                  ? new Notification(this.bitReader.getPosition(), this.resultItem.toString())
                  : new Notification(this.bitReader.getPosition(), this.resultItem.toString(), step.getSecondDigit());
              left = new PriorityTask(info, true);
            } else {
              this.resultItem.append(step.getFirstDigit());
              // With both digits appended, the loop keeps reading pairs; a second-digit FNC1 ends
              // the segment after the first digit.
              if (!step.isSecondDigitFnc1()) {
                this.resultItem.append(step.getSecondDigit());
                continue;
              }

              left = new PriorityTask(new Notification(this.bitReader.getPosition(), this.resultItem.toString()), true);
            }
          } else {
            int current = this.bitReader.getPosition();
            boolean via = false;
            // Four zero bits, or zeros up to the end, switch to alphanumeric and are skipped.
            // Otherwise the block ends; if no pair was read in this pass, the position is
            // unchanged and the outer loop stops.
            if (current + 1 <= this.bitSource.getSize()) {
              via = true;
              for (int a = 0; a < 4; ++a) {
                int index = a + current;
                if (index >= this.bitSource.getSize()) {
                  break;
                }

                if (this.bitSource.get(index)) {
                  via = false;
                  break;
                }
              }
            }

            if (via) {
              this.bitReader.setAlpha();
              this.bitReader.incrementPosition(4);
            }

            left = new PriorityTask();
          }

          break;
        }
      }

      // The outer loop repeats only while this pass moved the position and the block did not
      // finish.
      decoded = left.isFinished();
      if (oldPosition == this.bitReader.getPosition()) {
        positionChanged = false;
      }
    } while ((positionChanged || decoded) && !decoded);

    Notification notification = left.getDecodedInformation();
    // Keeps the leftover digit from a finishing numeric block so decode can carry it forward.
    if (notification != null && notification.isRemaining()) {
      return new Notification(this.bitReader.getPosition(), this.resultItem.toString(), notification.getRemainingValue());
    }

    return new Notification(this.bitReader.getPosition(), this.resultItem.toString());
  }

  final int readBitsAt(int offset, int length) {
    return readBits(this.bitSource, offset, length);
  }

  /**
   * Reads numBits bits from offset, most significant first, so bits 1,0,1 give 5; the decoding
   * paths check that enough bits remain before calling.
   */
  static int readBits(BitSource bitSource, int offset, int numBits) {
    int result = 0;

    for(int i = 0; i < numBits; ++i) {
      if (bitSource.get(offset + i)) {
        result |= 1 << numBits - i - 1;
      }
    }

    return result;
  }
}

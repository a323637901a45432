/*
 * Package-private empty interface whose only content is the j_2 annotation.
 */
package dagger.hilt;

import ba.j_2;

@j_2
interface f_2 {
}

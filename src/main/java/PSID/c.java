/*
 * Carries one int array; TextTest stores a character's variant as its first element.
 */
package PSID;

final class c {
    int[] a_4;
}

/*
 * Empty class with no fields or methods, so there is no behaviour here.
 */
package jp.co.brivetor.smacame;

public class Constant {
}

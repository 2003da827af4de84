package com.renvilia.jdk;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Base of the application constant classes (ops.Constant, suite.Constant).
 */
public class Constant {

private static final String[] CHARACTER_NAMES = { "Fry", "Leela", "Bender", "Professor Farnsworth", "Amy", "Hermes",
		"Dr. Zoidberg", "Nibbler", "Zapp Brannigan", "Kif", "Mom", "Scruffy", "Calculon", "Hypnotoad", "Morbo",
		"Lrrr", "Elzar", "Hedonismbot", "Roberto", "URL" };

protected Constant() {
}

/**
 * A random name from a fixed list of cartoon characters, used as the registered user of
 * connections that act for no logged-in user (sequence manager, bean population before login).
 */
public static String getRandomFuturamaCharacter() {
	return CHARACTER_NAMES[ThreadLocalRandom.current().nextInt(CHARACTER_NAMES.length)];
}

}

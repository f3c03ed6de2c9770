/*
 * Checks that javaObjectType maps a primitive class to its wrapper and leaves others unchanged.
 */
package app.reflect

import org.junit.Assert.assertSame
import org.junit.Test

class ClassMappingTest {
	@Test
	fun primitiveClassGivesItsWrapperOthersStay() {
		assertSame(java.lang.Integer::class.java, Int::class.javaObjectType)
		assertSame(String::class.java, String::class.javaObjectType)
	}
}

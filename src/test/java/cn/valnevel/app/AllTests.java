package cn.valnevel.app;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One emulator runs every test; the jobs come first, so that the start is seen from state 0. */
@RunWith(Suite.class)
@Suite.SuiteClasses({JobsTest.class, SdkTest.class, RulesTest.class})
public class AllTests {
}

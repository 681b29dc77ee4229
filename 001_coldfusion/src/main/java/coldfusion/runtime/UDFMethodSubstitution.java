/*
 * Replaces each regex match with the result of a user-defined function: for every match it builds
 * a struct describing the match, calls the function on the current page and appends its string
 * result to the output buffer. Match cancellation is suspended around the call, and any failure is
 * wrapped in RuntimeWrapper.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.regex.oro.MatchCancellation;
import coldfusion.regex.oro.MatchResult;
import coldfusion.regex.oro.Pattern;
import coldfusion.regex.oro.PatternMatcher;
import coldfusion.regex.oro.PatternMatcherInput;
import coldfusion.regex.oro.Substitution;
import coldfusion.util.RuntimeWrapper;

public class UDFMethodSubstitution implements Substitution{
	private UDFMethod substitutionMethod;

	public UDFMethodSubstitution(UDFMethod substitutionMethod){
		this.substitutionMethod = substitutionMethod;
	}

	@Override
	public void appendSubstitution(StringBuffer appendBuffer,
			MatchResult matchResult, int substitutionCount,
			PatternMatcherInput originalInput, PatternMatcher matcher,
			Pattern pattern) {
		FusionContext fusionContext = FusionContext.getCurrent();
		CFPage cfpage = (CFPage)fusionContext.pageContext.getPage();
		String replace = null;
        try {
            MatchCancellation.Suspension suspended = MatchCancellation.suspendCurrent();
            Throwable e = null;
            try {
            Struct match = StringFunc.parseREFindResult(matchResult, true);
		    // The parsed match struct gets a "matches" entry holding the whole matched text.
		    match.put("matches", matchResult.toString());
		    // The function receives four arguments in this order: the match struct, the start
		    // offset of the whole match, the full input string and the substitution count.
		    replace = Cast._String(CFPage._invokeUDF(substitutionMethod
				    , substitutionMethod.getName()
				    , cfpage
				    , new Object[]{
							match
					    , matchResult.beginOffset(0)
					    , (String)originalInput.getInput()
					    , substitutionCount}));
		    appendBuffer.append(replace);
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (suspended != null) {
                    // When the body already threw, a failure while closing the suspension is
                    // attached as suppressed, so the original exception is the one that
                    // propagates.
                    if (e != null) {
                        try {
                            suspended.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        suspended.close();
                    }
                }
			}
        } catch (Throwable e) {
            // Checked throwables are wrapped too, since appendSubstitution declares none.
            throw new RuntimeWrapper(e);
        }
			
	}
}

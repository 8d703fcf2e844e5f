/*
 * Tests the quiz card and the policy links. option picks an answer button by its tag, which holds
 * the answer text. Skipping a wrong answer moves to the next question, and that position survives
 * a restart.
 */
package com.fenmenix.train.dj.qsk;

import static com.fenmenix.train.dj.qsk.TestApp.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    private static TextView option(MainActivity a, boolean right, String answer) {
        for (int id : new int[] {R.id.answerAButton, R.id.answerBButton, R.id.answerCButton, R.id.answerDButton}) {
            TextView button = a.findViewById(id);
            // With right false this returns the first button whose tag differs from answer, which
            // is any wrong option.
            if (answer.equals(button.getTag()) == right) return button;
        }
        throw new AssertionError("no such option");
    }

    @Test
    public void answersAreJudgedAndSkippingMovesOnAcrossStarts() {
        MainActivity a = registered(newName());
        assertEquals("___形容非常高兴", text(a, R.id.quizQuestionText));
        option(a, false, "欣喜若狂").performClick();
        assertEquals("回答错误", title(dialog()));
        // The negative button of the wrong-answer dialog skips to the next question.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("第 2 / 200 题", text(a, R.id.quizTitleText));
        option(a, true, "家徒四壁").performClick();
        assertEquals("回答正确", title(dialog()));

        // A new start still shows question 2, so the progress is stored.
        MainActivity restarted = start(launcherIntent()).get();
        assertEquals("第 2 / 200 题", text(restarted, R.id.quizTitleText));
    }

    @Test
    public void theLinksOpenThePolicyAndTheAgreement() {
        MainActivity a = launch();
        click(a, R.id.privacyLink);
        assertEquals("隐私政策", title(dialog()));
        click(a, R.id.agreementLink);
        assertEquals("用户协议", title(dialog()));
    }
}

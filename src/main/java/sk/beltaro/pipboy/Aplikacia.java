package sk.beltaro.pipboy;

import android.app.Application;

public class Aplikacia extends Application {
}

/*
 * Evaluates JavaScript through the javax.script engine registered under the name javascript.
 * eval(String, String[], String[]) binds each name to its value and returns the expression's
 * result as a String. The other methods evaluate fixed scripts and print their results to standard
 * output.
 */
package com.brabevia.kmeditor.core;

import java.io.FileReader;
import java.io.Reader;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class EvalJsExpress {
    /**
     * values must be at least as long as varnames, or the loop throws
     * ArrayIndexOutOfBoundsException; a script error is printed and gives back an empty string.
     */
    public static String eval(String str,String[] varnames, String[] values) {
        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("javascript");

        for (int i = 0; i < varnames.length; i++) {
            engine.put(varnames[i],values[i]);
        }

        engine.getBindings(ScriptContext.ENGINE_SCOPE);

        String result = "";
        try {
            // The cast needs a string result; a numeric or other result throws ClassCastException.
            result = (String) engine.eval(str);
        } catch (ScriptException e) {
            e.printStackTrace();
        }

        return result;
    }


    public static void test(){
        // The returned value is discarded.
        eval("a+b",new String[]{"a","b"},new String[]{"1001","2002"}) ;
    }

    /**
     * Binds a=4 and b=3, then shows that eval both returns a value and leaves script variables
     * readable through engine.get.
     */
    public static void eval(String[] args) {
        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("javascript");

        //向脚本上下文中添加属性
        engine.put("a", 4);
        engine.put("b", 3);

        engine.getBindings(ScriptContext.ENGINE_SCOPE);

        //将a,b的值传入，计算上面的表达式
        try {
            // The cast assumes the engine returns numeric results as Double.
            Double result = (Double) engine.eval("a+b");
            System.out.println("result = " + result);
            //定义一个变量x的值等于a,b的值相加，然后我们从脚本上下文中获得x的值
            engine.eval("x=a+b");
            Double x = (Double) engine.get("x");
            System.out.println("x = " + x);
        } catch (ScriptException e) {
            e.printStackTrace();
        }

    }

    //eval执行js脚本，可以有多行
    public static void js(){
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        ScriptEngine engine = scriptEngineManager.getEngineByName("javascript");
        try {
            engine.eval("var a=3; var b=4;print (a+b);");
        } catch (ScriptException e) {
            e.printStackTrace();
        }

    }


    /**
     * The file must define merge, which is called with 2 and 3 and has its result cast to Double;
     * try-with-resources closes the reader.
     */
    public static void evaljs(String jsPath) throws Exception{
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        ScriptEngine engine = scriptEngineManager.getEngineByName("javascript");
        try (Reader reader = new FileReader(jsPath)) {
            engine.eval(reader);
            if (engine instanceof Invocable) {
                Invocable invoke = (Invocable) engine;
                // 执行merge方法
                Double result = (Double) invoke.invokeFunction("merge", 2, 3);
                System.out.println("x = " + result);
            }
        }
    }
}

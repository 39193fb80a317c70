/*
 * Suspendable block that runs a ThrowingSupplier once and turns its outcome into an SmsResult. The
 * supplier's result is returned as is. A SecurityException becomes a Failure with SecurityFailure,
 * and any other Exception becomes a Failure with Unexpected carrying the operation name and the
 * exception. invoke makes a fresh instance bound to the given continuation and starts it with
 * UnitValue.
 */
package app.sms;

import app.core.UnitValue;
import app.coroutine2.Continuation2;
import app.functions.ThrowingSupplier;
import app.functions.TwoArgFunction;
import app.intrinsics.CoroutineState;
import app.results.ResultChecks;
import app.scope.LaunchScope;
import app.suspending.SuspendBlock;

import java.util.concurrent.CancellationException;

public final class SafeInvokeCoroutine
  extends SuspendBlock
  implements TwoArgFunction
{
  public final ThrowingSupplier block;
  public final String operation;
  
  public SafeInvokeCoroutine(ThrowingSupplier block, String operation, Continuation2 continuation)
  {
    super(2, continuation);
    this.block = block;
    this.operation = operation;
  }
  
  @Override
  public final Continuation2 create(Object value, Continuation2 continuation)
  {
    return new SafeInvokeCoroutine(block, operation, continuation);
  }
  
  @Override
  public final Object invoke(Object scope, Object completion)
  {
    return ((SafeInvokeCoroutine)create((LaunchScope)scope, (Continuation2)completion)).invokeSuspend(UnitValue.INSTANCE);
  }
  
  @Override
  public final Object invokeSuspend(Object result)
  {
    CoroutineState coroutineState = CoroutineState.COROUTINE_SUSPENDED;
    ResultChecks.rethrowFailure(result);
    try
    {
      // A supplier result that is not an SmsResult raises ClassCastException inside the try. The
      // Exception handler then turns it into Unexpected.
      return (SmsResult) block.invoke();
    }
    catch (CancellationException cancellationException)
    {
      throw cancellationException;
    }
    catch (SecurityException e)
    {
      return new Failure(SecurityFailure.INSTANCE);
    }
    catch (Exception e)
    {
      return new Failure(new Unexpected(operation, e));
    }
  }
}

// Stand-in for the business platform's before-operation event; the helpers read nothing from it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
}

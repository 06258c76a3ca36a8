// A root policy read from a URL; its language comes from the .js extension.
var attributes = bsf.lookupBean("event").getEventAttributes();
var target = bsf.lookupBean("navigator").get(Packages.com.dorvodor.reactor.processMediation.Operand, attributes.get("Target"));
java.lang.System.setProperty("policyTest.url", bsf.lookupBean("thisPolicy").getLabel() + "/" + target.getLabel());

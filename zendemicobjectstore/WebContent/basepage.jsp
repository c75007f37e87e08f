<!DOCTYPE html>
<html>
<head><title>galnevan object store console</title></head>
<body>
<h1>galnevan object store console</h1>
<jsp:include page="<%= (String)request.getAttribute(\"osp\") %>"/>
</body>
</html>

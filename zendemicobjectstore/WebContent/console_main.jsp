<p>Debugging: <%= request.getAttribute("db") %></p>
<form method="post" action="console.jsp">
<input type="hidden" name="cmd" value="ud">
<input type="hidden" name="statestringin" value="<%= request.getAttribute("statestringout") %>">
<select name="dbg">
<option value="true">on</option>
<option value="false">off</option>
</select>
<input type="submit" value="Update debugging">
</form>
